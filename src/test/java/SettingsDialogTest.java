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
        host.mouse(dialog.tabs, MouseEvent.MOUSE_PRESSED, (Integer) dialog.tabs.items.get(0) + 5, 10);
        assertEquals(1, dialog.tabs.selectedIndex);
        assertTrue(dialog.optionsPanel.isVisible());
        assertFalse(dialog.fontPanel.isVisible());

        dialog.sizeChoice.select("20");
        dialog.showTimesBox.setState(false);
        dialog.boldBox.setState(true);
        dialog.italicBox.setState(false);
        dialog.optionFourBox.setState(false);
        dialog.optionFiveBox.setState(false);
        host.press(dialog.okButton);
        assertEquals(20, view().screenView.fonts[0].getSize());
        assertEquals(26, view().screenView.lineHeight);
        assertFalse(SettingsDialog.showTimesSetting);
        assertTrue(SettingsDialog.wrapSetting);
        assertFalse(SettingsDialog.soundSetting);
        assertFalse(SettingsDialog.optionFourSetting);
        assertFalse(SettingsDialog.showSidebar);
        assertFalse(view().userListView.isVisible());

        dialog.sizeChoice.select("10");
        dialog.showTimesBox.setState(true);
        host.press(dialog.cancelButton);
        assertFalse(dialog.isShowing());
        assertEquals(20, SettingsDialog.fontSize);
        assertFalse(SettingsDialog.showTimesSetting);

        host.click(settings, 10, 10);
        AppletHost.await(dialog::isShowing);
        assertEquals(0, dialog.tabs.selectedIndex);
        assertEquals("20", dialog.sizeChoice.getSelectedItem());
        assertFalse(dialog.showTimesBox.getState());
    }
}
