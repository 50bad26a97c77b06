/*
 * Text field holding a number from 0 to 254: DigitLimitFilter keeps it to at most three digits,
 * and each key release rewrites the text with the clamped value.
 */
package zenvolix.gui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

public final class OctetField extends JTextField implements KeyListener {

  public OctetField() {
    AbstractDocument doc = (AbstractDocument) getDocument();
    doc.setDocumentFilter(new DigitLimitFilter(3));
    addKeyListener(this);
  }

  public final void keyPressed(KeyEvent e) {
  }

  public final void keyTyped(KeyEvent e) {
  }

  public final void keyReleased(KeyEvent e) {
    if (!"".equals(((OctetField)e.getComponent())
        .getText())) {
      // Reparsing drops leading zeros, so "007" becomes "7", while "300" is cut to "254"; an
      // emptied field is set to "0".
      Integer i = Integer.valueOf(
          ((OctetField) e.getComponent())
          .getText()); 
      if (i < 0)
        i = 0;
      if (i > 254)
        i = 254;
      ((OctetField) e.getComponent())
        .setText(String.valueOf(i));
    } else {
      ((OctetField) e.getComponent())
        .setText("0");
    }
  }
}
