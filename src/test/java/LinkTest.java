import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Links in chat lines, and the page opened on logging out. */
class LinkTest extends ChatFixture {
    @Test
    void opensALinkInALine() throws Exception {
        host.logInAs("bob");
        alice.post("\tmAAAA\balice\bsee example.org now");
        WrappedTextCanvas canvas = view().screenView;
        host.pollUntil(() -> canvas.lineCount > 0
            && ((TextSegment) canvas.wrappedLines.get(0)).text.equals("alice : see example.org now"));
        TextSegment line = (TextSegment) canvas.wrappedLines.get(0);
        Point span = line.linkPoints[Arrays.asList(line.linkTexts).indexOf("example.org")];
        int bottomRow = canvas.panelHeight - canvas.lineHeight / 2;

        // a longer room read scrolled up, then back to this room, whose lines fit on the page
        StringBuilder games = new StringBuilder("rgames\n");
        for (int i = 0; i < 30; i++) {
            games.append("dBAAA\balice\bold line\n");
        }
        host.chat.panel.processInput(games.toString());
        host.mouse(view().roomList, MouseEvent.MOUSE_PRESSED, 10, 3 + 15 + 5);
        AppletHost.await(() -> canvas.currentIndex == 1 && canvas.lineCount == 30);
        // scrolled again until a paint keeps it: the scrollbar's first showing narrows the canvas,
        // and the layout at the new width goes back to the bottom
        AppletHost.await(() -> {
            canvas.scrollBar.setValue(0);
            canvas.scrollBar.dispatchEvent(new AdjustmentEvent(canvas.scrollBar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 0));
            return canvas.scrollOffset > 0;
        });
        host.mouse(view().roomList, MouseEvent.MOUSE_PRESSED, 10, 3 + 5);
        AppletHost.await(() -> canvas.currentIndex == 0 && canvas.lineCount < 30);
        EventQueue.invokeAndWait(() -> { });

        // the pointer comes down over the lines above onto the link
        host.mouse(canvas, MouseEvent.MOUSE_MOVED, span.x + 1, bottomRow - 2 * canvas.lineHeight);
        host.mouse(canvas, MouseEvent.MOUSE_MOVED, (span.x + span.y) / 2, bottomRow);
        assertEquals(Cursor.HAND_CURSOR, canvas.getCursor().getType());
        host.mouse(canvas, MouseEvent.MOUSE_RELEASED, (span.x + span.y) / 2, bottomRow);
        assertEquals(Arrays.asList("http://example.org"), host.documents);
    }

    @Test
    void opensTheLogoutPage() throws Exception {
        host.close();
        host = new AppletHost("http://127.0.0.1:" + server.port() + "/", "logout", "http://127.0.0.1/bye.html");
        host.logInAs("bob");
        host.press(view().leaveButton);
        assertEquals(Arrays.asList("http://127.0.0.1/bye.html"), host.documents);
    }
}
