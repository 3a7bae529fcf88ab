import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** The applet in its test host against the chat server stand-in, with a second user posting. */
abstract class ChatFixture {
    ChatServer server;
    AppletHost host;
    Peer alice;
    /** The folders the stand-in serves, searched in this order. */
    final List<File> folders = new ArrayList<File>(Arrays.asList(new File("web")));

    @BeforeEach
    void start() throws Exception {
        server = new ChatServer(0, folders, Arrays.asList("alice", "root"));
        server.start();
        alice = new Peer(server.port()).login("alice");
        host = new AppletHost("http://127.0.0.1:" + server.port() + "/");
    }

    @AfterEach
    void stop() throws Exception {
        host.close();
        server.close();
        StyleToolbar.style = StyleToolbar.selectedColor = 0;
        SettingsDialog.autoPopupSetting = true;
        SettingsDialog.beepOnLeaveSetting = false;
    }

    ChatPanel view() {
        return host.view();
    }
}
