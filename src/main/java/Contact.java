/*
 * Holds one contact's name, a scroll position that starts at zero and a Vector of messages, which
 * clearMessages empties.
 */
import java.util.Vector;

class Contact {

    public String name;
    public int scrollValue;
    public Vector messages;

    public Contact(String s) {
        scrollValue = 0;
        messages = new Vector();
        name = s;
    }

    public void clearMessages() {
        messages.removeAllElements();
    }

    /**
     * Both SettingsDialog.disabled paths return flag, so the result is always plain name equality.
     */
    public boolean equals(Object obj) {
        boolean flag = name.equals(((Contact) obj).name);
        if (!SettingsDialog.disabled) {
            if (flag) return true;
            flag = false;
        }
        return flag;
    }
}
