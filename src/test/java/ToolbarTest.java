/*
 * Checks that the smile toolbar reads its icons from a strip at the code base, sends a smile, and
 * shows a line with its icon. The constructor paints a 51 by 17 strip of three 17-pixel squares
 * and saves it as strip.gif in a static temporary folder. That folder goes first in the fixture's
 * served folders, ahead of web. Later lines check that some texts are shown unchanged.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The smile toolbar, with a strip of three icons at the code base URL. */
class ToolbarTest extends ChatFixture {
    @TempDir
    static File icons;

    ToolbarTest() throws IOException {
        BufferedImage strip = new BufferedImage(51, 17, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = strip.getGraphics();
        for (int icon = 0; icon < 3; icon++) {
            // The squares differ only in red, at 0, 80 and 160.
            graphics.setColor(new Color(80 * icon, 0, 255));
            graphics.fillRect(17 * icon, 0, 17, 17);
        }
        ImageIO.write(strip, "gif", new File(icons, "strip.gif"));
        folders.add(0, icons);
    }

    @Test
    void sendsASmileAndShowsItsIcon() {
        ToolbarCanvas toolbar = view().smileToolbar;
        AppletHost.await(() -> toolbar.ready);
        assertEquals(3, toolbar.buttonCount);
        assertEquals(3, WrappedTextCanvas.icons.length);

        host.logInAs("bob");
        // Presses at x = 5 + 21 * 2 + 10 = 57, which the test expects to choose cell 2.
        host.click(toolbar, 5 + 21 * 2 + 10, 10);
        // Even with empty text, a line is sent, and the active index then goes back to 0.
        host.say("");
        AppletHost.await(() -> alice.polledFor("dAAAC\bbob\b"));
        assertEquals(0, toolbar.activeIndex);
        // the line is shown with the icon of cell 2, icons[1]
        Vector<?> shown = view().screenView.wrappedLines;
        host.pollUntil(() -> shown.size() > 0 && ((TextSegment) shown.firstElement()).text.startsWith("bob : "));
        assertEquals(1, ((TextSegment) shown.firstElement()).smileIndex);
        assertEquals(3, WrappedTextCanvas.imageCount);

        // lines whose scan meets no link character before a space
        for (String text : new String[] {"hi! there", "a  b", "café au lait", "after them"}) {
            alice.post("\tmAAAA\balice\b" + text);
        }
        host.pollUntil(() -> host.roomText(0).endsWith(
            "alice : hi! there\nalice : a  b\nalice : café au lait\nalice : after them\n"));
    }
}
