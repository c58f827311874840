package nga.servlet.dsp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import nga.model.User;
import nga.model.UserAttribute;
import nga.servlet.CongaServlet;
import nga.servlet.ServiceInfo;
import nga.servlet.spi.UserStorage;

/**
 * Keeps each user's attributes serialized in the file "userId.attribute" of the user folder. The
 * folder is the system property nga.servlet.dsp.user-dir, else the web application's temporary
 * folder.
 */
public class DefaultUserStorage extends UserStorage {
    public static final String USER_DIR = "nga.servlet.dsp.user-dir";

    private static final String SUFFIX = ".attribute";

    /**
     * The file of that name in the user folder, which is made when missing.
     */
    public static File getFile(CongaServlet servlet, String name) {
        String path = System.getProperty(USER_DIR);
        File dir = path != null ? new File(path)
            : (File) servlet.getServletContext().getAttribute(ServletContext.TEMPDIR);
        dir.mkdirs();
        return new File(dir, name);
    }

    /**
     * A user with no file keeps the attributes it has.
     */
    @Override
    protected void handleLoad(ServiceInfo serviceInfo, User user) throws ServletException {
        File file = getFile(serviceInfo.getServlet(), user.getUserId() + SUFFIX);
        if (!file.exists()) {
            return;
        }
        try {
            ObjectInputStream is = new ObjectInputStream(new FileInputStream(file));
            try {
                user.setAttribute((UserAttribute) is.readObject());
            } finally {
                is.close();
            }
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /**
     * Only an authorized user's attributes are written.
     */
    @Override
    protected void handleSave(ServiceInfo serviceInfo, User user) throws ServletException {
        if (!user.isAuthorized()) {
            return;
        }
        try {
            ObjectOutputStream os = new ObjectOutputStream(
                new FileOutputStream(getFile(serviceInfo.getServlet(), user.getUserId() + SUFFIX)));
            try {
                os.writeObject(user.getAttribute());
            } finally {
                os.close();
            }
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
