/*
 * Draws a small text-style picker. The constructor pre-renders two rows of seven colour swatches
 * and the bold and italic boxes into an offscreen image once. update then paints that image plus
 * an "A" preview in the current colour and style. Clicks toggle the style or pick a swatch, and
 * the result is applied to the owner's input field. style and selectedColor are static, so every
 * instance shares them.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

class StyleToolbar extends Canvas {
    ChatPanel owner;
    Image buffer;
    Color[] palette;
    Font font;
    
    /**
     * style holds Font style bits combined by XOR; selectedColor indexes palette.
     */
    static int style = Font.PLAIN, selectedColor = 0;
    Rectangle boldArea, italicArea, colorArea;

    public StyleToolbar(ChatPanel owner) {
        super();
        this.owner = owner;
       
        // palette needs at least 14 entries for the two swatch rows.
        palette = ChatApplet.paletteColors;
        buffer = owner.applet.chat.createImage(138, 24);        
        Graphics g = buffer.getGraphics();
        int x0 = 24;
        
        g.setColor(Color.white);
        g.fillRect(4, 4, 16, 16);
        g.setColor(ChatPanel.foregroundColor);
        g.drawRect(x0 + 72, 4, 16, 16);
        boldArea = new Rectangle(x0 + 72, 4, 16, 16);
        g.drawRect(x0 + 92, 4, 16, 16);
        italicArea = new Rectangle(x0 + 92, 4, 16, 16);
        g.setColor(ChatPanel.foregroundColor);
        g.setFont(new Font("SansSerif", Font.BOLD, 14));
        g.drawString("B", x0 + 76, 17);
        g.setFont(new Font("SansSerif", Font.ITALIC, 14));
        g.drawString("I", x0 + 97, 17);
        
        // Swatches are 8x6 pixels at a 10-pixel step, with the top row at y 5 and the second row
        // at y 13.
        for (int i = 0; i < 7; i++) {
            g.setColor(palette[i]);
            g.fillRect(x0 + i * 10, 5, 8, 6);
        }
        
        for (int i = 0; i < 7; i++) {
            g.setColor(palette[i + 7]);
            g.fillRect(x0 + i * 10, 13, 8, 6);
        }
        
        colorArea = new Rectangle(x0, 5, 68, 14);
        setSize(160, 24);
        addMouseListener(owner);
        font = new Font(UiText.decoded[36], style, 14);
    }

    public void paint(Graphics g) { update(g); }
    
    public void update(Graphics g) {
        g.drawImage(buffer, 0,0, null);
        g.setColor(palette[selectedColor]);
        g.setFont(font);
        g.drawString("A", 8, 17);
    }
    
    public void onMouse(MouseEvent e) {
        Point p = e.getPoint();
        
        if (boldArea.contains(p)) {
            // XOR toggles the bit: PLAIN 0 ^ BOLD 1 gives 1, then ^ ITALIC 2 gives 3, bold italic.
            style^= Font.BOLD;
        } else if (italicArea.contains(p)) {
            style ^= Font.ITALIC;
        } else if (colorArea.contains(p)) {
            int x = e.getX(), y = e.getY();
            // two rows of seven color swatches
            selectedColor = (x - 24) / 10 + ((y - 6) / 7) * 7;
        } else {
            return;
        }
        
        // The font is rebuilt as SansSerif, replacing the constructor's initial face.
        font = new Font("SansSerif", style, 14);
        repaint();
  
        owner.inputField.setFont(font);
        owner.inputField.setForeground(palette[selectedColor]);
    }
}
