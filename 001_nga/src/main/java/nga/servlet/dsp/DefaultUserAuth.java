/*
 * Handles password login keyed by user id. Each user's SHA-512 digest of the UTF-8 password is
 * kept in a file named after the id in the user storage folder. A successful login stores a
 * wrapper in the HTTP session; the wrapper loads the user's data when created and saves it when it
 * leaves the session, so a logout that invalidates the session also saves the data. handleGetUser
 * reads the user back from that wrapper, and handleSetPassword overwrites the digest file.
 */
package nga.servlet.dsp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import nga.model.User;
import nga.servlet.CongaServlet;
import nga.servlet.ServiceInfo;
import nga.servlet.spi.UserAuth;
import nga.servlet.spi.UserStorage;
import nga.util.Log;

public class DefaultUserAuth extends UserAuth {
    private static final String ENCODING = "UTF-8";
    private static final String USER_KEY = "nga.servlet.dsp.user";
    
    @Override
    protected void handleLogin(ServiceInfo serviceInfo, User user)
            throws ServletException {
        // The user starts unauthorized, so every early return or failed check leaves the user
        // logged out; an empty or null id returns right here.
        user.setAuthorized(false);
        String userId = user.getUserId();
        if (userId == null || userId.length() == 0) {
            return;
        }

        String password = user.getPassword();
        if (password == null) {
            password = "";
        }
        // The password is cleared from the user object before the check, so only the local copy
        // gets digested and the password is not kept in the session.
        user.setPassword(null);
        if (auth(serviceInfo.getServlet(), user.getUserId(), password)) {
            user.setAuthorized(true);
            UserWrapper userData = 
                new UserWrapper(serviceInfo, user);
            serviceInfo.getSession().setAttribute(
                    USER_KEY, userData);
        }
    }
    
    // compares the digest of the given password with the one stored in the user's password file
    private boolean auth(CongaServlet servlet, String userId, String password) 
    throws ServletException {
        File file = getPasswordFile(servlet, userId);
        if (file == null || !file.exists()) {
            return false;
        }

        BufferedInputStream is = null;
        try {
            // SHA-512 yields 64 bytes, so the buffer holds exactly that many bytes of the file for
            // comparison, and any later bytes are ignored.
            byte[] expected = digest(password);
            byte[] stored = new byte[expected.length];
            is = new BufferedInputStream(
                    new FileInputStream(file), stored.length);
            is.read(stored);
            if (equal(stored, expected)) {
                return true;
            }else{
                return false;
            }
        } catch (Exception e) {
            // Any failure, such as a missing algorithm or a read error, becomes a ServletException
            // rather than a failed login.
            throw new ServletException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private byte[] digest(String password) 
    throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = getMessageDigest();
        md.update(password.getBytes(ENCODING));
        return md.digest();
    }
    
    // returns null when the user id would not name a single file in the user storage folder
    public static File getPasswordFile(CongaServlet servlet, String userId) {
        // For example, id u1 maps to u1.password. Id ../u1 gives ../u1.password, whose last path
        // part u1.password differs from it, so null is returned.
        String name = userId + ".password";
        if (!name.equals(new File(name).getName())) {
            return null;
        }
        return DefaultUserStorage.getFile(servlet, name);
    }
    
    private MessageDigest getMessageDigest() 
    throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-512");
    }
    
    private boolean equal(byte[] stored, byte[] expected) {
        // Compares over the stored array's length, which auth sizes to match the digest.
        for (int i = 0; i < stored.length; i++) {
            if (stored[i] != expected[i]) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    protected void handleLogout(ServiceInfo serviceInfo) {
        User user = handleGetUser(serviceInfo);
        if (user != null) {
            // Invalidating the session unbinds the wrapper, whose valueUnbound saves the user's
            // data. With no logged-in user, the session is kept.
            serviceInfo.getSession().invalidate();
        }
    }

    @Override
    protected User handleGetUser(ServiceInfo serviceInfo) {
        HttpSession session = serviceInfo.getSession();
        UserWrapper userData = (UserWrapper) session.getAttribute(USER_KEY);
        if (userData == null) {
            return null;
        }
        return userData.getUser();
    }
    
    @Override
    protected void handleSetPassword(ServiceInfo serviceInfo, User user)
    throws ServletException{
        File file = getPasswordFile(serviceInfo.getServlet(), user.getUserId());
        if (file == null) {
            throw new ServletException("invalid user id");
        }
        BufferedOutputStream os = null;
        try {
            // Writes the same 64-byte form that auth reads back; opening the stream replaces any
            // earlier file contents.
            byte[] digest = digest(user.getPassword());
            os = new BufferedOutputStream(new FileOutputStream(file), 
                    digest.length);
            os.write(digest);
            os.flush();
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }        
    }
    
    // loads the user's data when logged in and saves it when removed from the session
    private class UserWrapper implements HttpSessionBindingListener {
        private User user;
        private ServiceInfo serviceInfo;
        
        public UserWrapper(ServiceInfo serviceInfo, User user) 
        throws ServletException{
            this.serviceInfo = serviceInfo;
            this.user = user;
            // Loading happens before the wrapper is put in the session, so handleGetUser returns a
            // user whose stored data is already present.
            UserStorage.load(serviceInfo, user);
        }
        
        public User getUser(){
            return user;
        }
        
        public void valueBound(HttpSessionBindingEvent event) {
        }

        /**
         * Runs when the attribute is removed or replaced, or when the session is invalidated or
         * expires. Save errors are logged rather than thrown, because this listener method cannot
         * throw checked exceptions.
         */
        public void valueUnbound(HttpSessionBindingEvent event) {
            try {
                UserStorage.save(serviceInfo, user);
                user.setAuthorized(false);
            } catch (ServletException e) {
                Log.getInstance().error(e);
            }

        }
    }
    
}
