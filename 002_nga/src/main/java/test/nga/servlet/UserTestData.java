/*
 * Test user that offers two language choices. On add, it sets its locale from the chosen key,
 * registers itself through UserController, and then persists itself. It is marked authorized only
 * for the duration of that save.
 */
package test.nga.servlet;

import javax.servlet.ServletException;

import nga.model.KeyValueList;
import nga.model.User;
import nga.servlet.ServiceInfo;
import nga.servlet.dsp.controller.UserController;
import nga.servlet.spi.UserStorage;
import nga.util.UserLocale;

/**
 * テストデータとして利用するユーザ情報です。
 */
public class UserTestData extends User
{

    public UserTestData()
    {
        // The keys double as locale codes, which addUser passes to UserLocale.valueOf.
        lang.add("en", "English");
        lang.add("ja", "Japanese");
    }

    public KeyValueList<String, String> getLang()
    {
        return lang;
    }

    public void addUser(ServiceInfo serviceInfo) throws ServletException
    {
        getAttribute().setLocale(UserLocale.valueOf(lang.getSelectedKey()));
        userController.addUser(serviceInfo, this);
        // 保存時のみ認証済みとして扱う
        setAuthorized(true);
        try {
            UserStorage.save(serviceInfo, this);
        } finally {
            // The flag is reset in finally, so the user is left unauthorized even if the save
            // throws.
            setAuthorized(false);
        }
    }

    private UserController userController = new UserController();

    private KeyValueList<String, String> lang = new KeyValueList<>();

}
