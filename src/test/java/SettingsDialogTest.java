/*
 * Opens the settings dialog from the header button and checks that OK stores its values while
 * Cancel discards them. The test switches tabs by pressing past the first tab edge and changes the
 * font size and five checkboxes. After OK it checks the view and the static SettingsDialog flags.
 * It then changes values, cancels, and checks that reopening shows the first tab and the stored
 * values.
 */
import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The settings dialog opened from the header's Settings button. */
class SettingsDialogTest extends ChatFixture {
    @Test
    void storesSettingsOnOkOnly() {
        host.logInAs("bob");
        ToolbarButton settings = view().headerBar;
        SettingsDialog dialog = view().dialogWindow;
        AppletHost.await(() -> settings.initialized);
        host.click(settings, 10, 10);
        AppletHost.await(dialog::isShowing);
        assertEquals(0, dialog.tabs.selectedIndex);

        AppletHost.await(() -> dialog.tabs.laidOut);
        // The tab edges are only known after layout, so the press lands 5 px past the first edge,
        // in the second tab.
        host.mouse(dialog.tabs, MouseEvent.MOUSE_PRESSED, (Integer) dialog.tabs.tabEdges.get(0) + 5, 10);
        assertEquals(1, dialog.tabs.selectedIndex);
        assertTrue(dialog.optionsPanel.isVisible());
        assertFalse(dialog.fontPanel.isVisible());

        dialog.sizeChoice.select("20");
        dialog.beepOnEnterBox.setState(false);
        dialog.beepOnLeaveBox.setState(true);
        dialog.beepOnPrivateBox.setState(false);
        dialog.autoPopupBox.setState(false);
        dialog.showSmilesBox.setState(false);
        host.press(dialog.okButton);
        assertEquals(20, view().screenView.fonts[0].getSize());
        // The test expects font size 20 to give a line height of 26.
        assertEquals(26, view().screenView.lineHeight);
        assertFalse(SettingsDialog.beepOnEnterSetting);
        assertTrue(SettingsDialog.beepOnLeaveSetting);
        assertFalse(SettingsDialog.beepOnPrivateSetting);
        assertFalse(SettingsDialog.autoPopupSetting);
        assertFalse(SettingsDialog.showSmilesSetting);
        assertFalse(view().smileToolbar.isVisible());

        dialog.sizeChoice.select("10");
        dialog.beepOnEnterBox.setState(true);
        host.press(dialog.cancelButton);
        assertFalse(dialog.isShowing());
        // Cancel keeps the stored size of 20, not the 10 just chosen.
        assertEquals(20, SettingsDialog.fontSize);
        assertFalse(SettingsDialog.beepOnEnterSetting);

        host.click(settings, 10, 10);
        AppletHost.await(dialog::isShowing);
        // Reopening returns to the first tab.
        assertEquals(0, dialog.tabs.selectedIndex);
        assertEquals("20", dialog.sizeChoice.getSelectedItem());
        assertFalse(dialog.beepOnEnterBox.getState());
    }
}
