/*
 * Static text tables and parsing helpers. labels holds interface texts by index, such as
 * labels[59] for the send button in MessageWindow. initStrings clears the 50 decoded slots and
 * refills them through decodeStrings; hash takes its digest algorithm, character set and digit
 * alphabet from decoded[21] to decoded[23], so it and checkKey depend on initStrings having run.
 * parseIntOrDefault, parseHexOrDefault and split turn strings into numbers and lists, with
 * fallbacks.
 */
import java.security.MessageDigest;
import java.util.StringTokenizer;
import java.util.Vector;

class UiText {

    static String salt = "";
    static String decoded[] = new String[50];

    static String maskedWords[] = {""};

    static String allowedHosts[] = {""};
    static String labels[] = {
        "", "Nickname:", "Login", "", "",
        "", "Users", "Rooms", "", "Logout",
        "Send", "Settings", "", "", "",
        "Save", "Close", "", "", "Font",
        "Message area font", "Example", "", "Sound", "Beep at",
        "The user has entered a room", "The user has left a room", "Private messages", "", "", "Other", "Auto popup private messages",
        "Show smiles", "", "", "left the chat", "entered the chat",
        "left the room", "entered the room", "Nickname is used", "Wait...", "You logged off", "You were kicked by the admin", "can not connect to server",
        "connection broken", "connection restored", "", "", "", "", "Ignore", "Private",
        "Profile", "Enter", "", "", "", "private chat with", "private",
        "Send"
    };

    /**
     * For a key longer than 10 characters, rebuilds the expected key from its first nine
     * characters: those plus hash mode 2, then the first ten of that plus hash mode 1 of it. A
     * match is signalled by throwing, so the catch is where it takes effect: backspaces in
     * decoded[20] become spaces.
     */
    static void checkKey(String s) {
        if (s.length() > 10) {
            try {
                String s1 = s.substring(0, 9).concat(hash(s.substring(0, 9), 2));
                if (s.equals(s1.substring(0, 10).concat(hash(s1, 1)))) {
                    throw new Exception();

                }
            } catch (Exception _ex) {
                decoded[20] = decoded[20].replace('\b', ' ');
            }
        }
    }

    /**
     * Mode 1 appends salt and writes each of the first 16 digest characters, read through the
     * decoded[22] character set, as two digits from the decoded[23] alphabet, high four bits
     * first; a character 0xA3 gives the digits at positions 10 and 3. Any other mode returns the
     * per-character lookups in str2. Exceptions are swallowed, returning what was built so far.
     */
    static String hash(String s, int i) throws Exception
    {
        String str1 = "";
        String str2 = "";
        try {
            MessageDigest messagedigest = MessageDigest.getInstance(decoded[21]);
            if (i == 1)
                s = s.concat(salt);
            String s4 = new String(messagedigest.digest(s.getBytes()), decoded[22]);
            String s6 = decoded[23];
            String s7 = "";
            String s8 = "";
            for (int j = 0; j < 6; j++)
                s7 = s7.concat(s8);
            for (int k = 0; k < 16; k++) {
                char c = s4.charAt(k);
                str2 = str2.concat(s7.substring(c, c + 1));
                for (int l = 1; l > -1; l--)
                {
                    int i1 = c >> 4 * l & 0xf;
                    str1 = str1.concat(s6.substring(i1, i1 + 1));
                }
            }
        } catch (Exception _ex) {
        }

        if (i == 1){
            return str1;
            }
        else{
            return str2;
            }
    }

    /**
     * Null or unparsable text returns the default; so does "-1", because -1 marks a failed parse.
     * "42" gives 42.
     */
    public static int parseIntOrDefault(String s, int ai) {
        if (s == null) {
            return ai;
        }
        int j = -1;
        try {
            j = Integer.parseInt(s);
        } catch (Exception _ex) {
        }
        if (j == -1) {
            return ai;
        } else {
            return j;
        }
    }

    public static int parseHexOrDefault(String imageName, int ai) {
        if (imageName == null) {
            return ai;
        }
        // Every '#' becomes a space before trimming, so "#FF8000" parses as 0xFF8000 = 16744448,
        // while "F#F" fails and returns the default.
        String imageName1 = imageName.replace('#', ' ');
        imageName1 = imageName1.trim();
        int j = -1;
        try {
            j = Integer.parseInt(imageName1, 16);
        } catch (Exception _ex) {
        }
        if (j == -1) {
            return ai;
        } else {
            return j;
        }
    }

    /**
     * Splits on any character in the delimiter set, trims tokens and drops empty ones; null input
     * or no tokens gives {""}. split(" a, ,b ", ",") returns {"a", "b"}.
     */
    public static String[] split(String e, String text1) {
        String fallback[] = {""};
        if (e != null && text1 != null) {
            StringTokenizer t = new StringTokenizer(e, text1);
            Vector v = new Vector();
            while (t.hasMoreTokens()) {
                String tk = t.nextToken().trim();
                if (tk.length() == 0) {
                    continue;
                }
                v.addElement(tk);
            }
            int vs = v.size();
            if (vs == 0) {
                return fallback;
            }
            String r[] = new String[vs];
            for (int i = 0; i < vs; i++) {
                r[i] = (String) v.elementAt(i);
            }
            return r;
        } else {
            return fallback;
        }

    }

    static void initStrings() {
        // Every slot is reset first, so slots the table does not fill hold empty strings rather
        // than null.
        for (int i = 0; i < decoded.length; i++) {
            decoded[i] = "";
        }
        decodeStrings();
    }

    // Unpacks the encoded string table into decoded[]
    static void decodeStrings() {
        String s = "";
        char ac[] = "".concat("").toCharArray();
        int i = 0;
        int l = ac.length;
        int j = '\0';
        for (int k = 0; k < l; k++) {
            char c = ac[k];
            // A tab is read as a backslash before the XOR.
            c = c == '\t' ? '\\' : c;
            // & binds tighter than ^, so each character is XORed with the low five bits of its
            // position: position 33 uses 1.
            char c2 = (char) (c ^ k & 0x1f);
            // Code 126 toggles an offset between 0 and 0x3e0 that is added to the following
            // characters; 127 closes the current string into the next slot.
            switch (c2) {
                case 126:
                    j = (char) (j ^ 0x3e0);
                    break;
                case 127:
                    decoded[i++] = s;
                    s = "";
                    break;
                default:
                    char c1 = (char) (c2 + j);
                    s = s.concat(String.valueOf(c1));
                    break;
            }
        }
    }
}
