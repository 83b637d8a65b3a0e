/*
 * Marks a model as write protected, and optionally password protected, by storing a salted MD5
 * hash on it; an empty byte array means no password. The static helpers hash, compare and clear
 * that value, and the two dialogs collect input. RemoveProtectionDlg checks the typed password
 * against the application's current model itself. AddProtectionDlg only checks that both entries
 * match and exposes the checkbox state and the text for a caller to pass to addProtection.
 */
package eltabex;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JPasswordField;

import thunderheadeng.gui.GridBagUtil;

import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

public class WriteProtect {

    /**
     * Appends a fixed salt and returns the 16-byte MD5 digest. getBytes uses the platform default
     * charset, so that charset decides the bytes hashed for non-ASCII passwords. It returns null
     * only if MD5 is unavailable, and the Java platform requires every implementation to support
     * it.
     */
    private static byte[] md5(String pass) {
        // concatenate a salt before hashing
        pass += "aZ1!2+8_Y";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(pass.getBytes());

            return md.digest();
        }
        catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A null password stores an empty hash, so the model is locked without a password. An empty
     * string still hashes to 16 bytes and so counts as a password.
     */
    public static void addProtection(PyroMod model, String password) {
        byte[] passHash = new byte[0];
        if(password != null) {
            passHash = md5(password);
        }
        
        // write protect the model
        model.setWriteProtected(true, passHash);
    }

    /**
     * Any stored value other than an empty array reports true, including null.
     */
    public static boolean isPasswordProtected(PyroMod model) {
        // return whether the MD5 hash is empty
        return !Arrays.equals(new byte[0], model.getWriteProtectedPassHash());
    }

    /**
     * Hashes the candidate the same way addProtection does. A null candidate matches only an empty
     * stored hash, so for a model locked without a password, null returns true but "" returns
     * false.
     */
    public static boolean isCorrectPassword(PyroMod model, String password) {
        byte[] passHash = new byte[0];
        if(password != null) {
            passHash = md5(password);
        }

        // return whether the hashes match
        return Arrays.equals(passHash, model.getWriteProtectedPassHash());
    }

    /**
     * Storing an empty hash makes isPasswordProtected return false afterwards.
     */
    public static void removeProtection(PyroMod model) {
        // 'turn off' write protection
        model.setWriteProtected(false, new byte[0]);
    }

    public static class RemoveProtectionDlg extends guiDialog {
        private static final long serialVersionUID = -956716548135211814L;

        /**
         * Created only when the model is password protected; validateData treats null here as "no
         * check needed".
         */
        private JPasswordField d_fldPass;

        public RemoveProtectionDlg(JFrame parent, boolean passwordProtected) {
            super(parent, Intl.intl("Remove Write Protection"), 9);

            guiPanel p = getDialogPane();
            p.setLayout(new GridBagLayout());

            guiLabel l = new guiLabel(Intl.intl("Disabling write protection will allow changes to the model."));
            GridBagUtil.add(p, l,
                    /*column*/ 0, /*row*/ 0, /*columnSpan*/ 2, /*rowSpan*/ 1,
                    0, 0, 12, 0, 0, 0.0, 0.0, 17);

            if(passwordProtected) {
                guiLabel l2 = new guiLabel(Intl.intl("Password:"));
                d_fldPass = new JPasswordField(14);

                GridBagUtil.add(p, l2,
                        /*column*/ 0, /*row*/ 1, /*columnSpan*/ 1, /*rowSpan*/ 1,
                        0, 0, 0, 12, 0, 0.0, 0.0, 17);
                GridBagUtil.add(p, d_fldPass,
                        /*column*/ 1, /*row*/ 1, /*columnSpan*/ 1, /*rowSpan*/ 1,
                        0, 0, 0, 0, 0, 0.0, 0.0, 17);
            }
        }

        @Override
        public boolean validateData(boolean next, boolean suppressMsgs) {
            if(!super.validateData(next, suppressMsgs)) {
                return false;
            }

            if(d_fldPass != null) {
                String password = String.valueOf(d_fldPass.getPassword());

                // Checked against the application's current model from getMediator, not against a
                // model passed to the dialog. A wrong password makes validation return false.
                if(!WriteProtect.isCorrectPassword(EltaBex.getApp().getMediator(), password)) {
                    showInvalidEntryMessage(getOwner(), Intl.intl("Incorrect Password"));
                    return false;
                }
            }

            return true;
        }
    }

    public static class AddProtectionDlg extends guiDialog {
        private static final long serialVersionUID = -2528962780897630518L;

        private guiCheckBox d_ckPassword;
        private JPasswordField d_fldPass;
        private JPasswordField d_fldRetype;

        public AddProtectionDlg(JFrame parent) {
            super(parent, Intl.intl("Add Write Protection"), 9);

            guiLabel l1 = new guiLabel(Intl.intl("Enabling write protection will prevent changes to the model."));
            d_ckPassword = new guiCheckBox(Intl.intl("Password Protect:"));
            guiLabel l2 = new guiLabel(Intl.intl("Password:"));
            d_fldPass = new JPasswordField(14);
            guiLabel l3 = new guiLabel(Intl.intl("Retype:"));
            d_fldRetype = new JPasswordField(14);

            LinkStatus.link(d_ckPassword, new Component[]{l2, d_fldPass, l3, d_fldRetype});

            guiPanel p = getDialogPane();
            p.setLayout(new GridBagLayout());

            GridBagUtil.add(p, l1,
                    /*column*/ 0, /*row*/ 0, /*columnSpan*/ 2, /*rowSpan*/ 1,
                    0, 0, 12, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(p, d_ckPassword,
                    /*column*/ 0, /*row*/ 1, /*columnSpan*/ 2, /*rowSpan*/ 1,
                    0, 0, 6, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(p, l2,
                    /*column*/ 0, /*row*/ 2, /*columnSpan*/ 1, /*rowSpan*/ 1,
                    0, 18, 6, 12, 0, 0.0, 0.0, 17);
            GridBagUtil.add(p, d_fldPass,
                    /*column*/ 1, /*row*/ 2, /*columnSpan*/ 1, /*rowSpan*/ 1,
                    0, 0, 6, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(p, l3,
                    /*column*/ 0, /*row*/ 3, /*columnSpan*/ 1, /*rowSpan*/ 1,
                    0, 18, 0, 12, 0, 0.0, 0.0, 17);
            GridBagUtil.add(p, d_fldRetype,
                    /*column*/ 1, /*row*/ 3, /*columnSpan*/ 1, /*rowSpan*/ 1,
                    0, 0, 0, 0, 0, 0.0, 0.0, 17);
        }

        @Override
        public boolean validateData(boolean next, boolean suppressMsgs) {
            if(!super.validateData(next, suppressMsgs)) {
                return false;
            }

            // make sure password and retype are the same
            if(d_ckPassword.isSelected() && !Arrays.equals(d_fldPass.getPassword(), d_fldRetype.getPassword())) {
                showInvalidEntryMessage(getOwner(), Intl.intl("Password and retype do not match."));
                return false;
            }

            return true;
        }

        public boolean getPasswordProtection() {
            return d_ckPassword.isSelected();
        }

        /**
         * Returns the field text even when the box is unchecked, and "" for an empty field, never
         * null. Because addProtection treats only null as "no password", passing this text while
         * the box is unchecked would still set a password.
         */
        public String getPassword() {
            return String.valueOf(d_fldPass.getPassword());
        }
    }
}
