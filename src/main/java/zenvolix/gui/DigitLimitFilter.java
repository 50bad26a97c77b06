/*
 * Document filter that accepts only the characters 0 to 9 and keeps the whole text at no more than
 * max characters, beeping on any edit it refuses.
 */
package zenvolix.gui;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public final class DigitLimitFilter
  extends DocumentFilter
{
  private int max = 3;

  public DigitLimitFilter(int i) {
    
  }

  @Override
  public final void insertString(DocumentFilter.FilterBypass fb, int off, String string, AttributeSet attr)
    throws BadLocationException
  {
    // An insert is handled as a replace of zero characters, so both paths share the same checks.
    replace(fb, off, 0, string, attr);
  }

  @Override
  public final void replace(DocumentFilter.FilterBypass fb, int offs, int length, String text, AttributeSet attrs)
    throws BadLocationException
  {
    // Length after the edit: typing "4" into "123" gives 3 - 0 + 1 = 4 and beeps; replacing a
    // selected "3" with "4" gives 3 - 1 + 1 = 3 and passes.
    int newLength = fb.getDocument().getLength() - length + text.length();
    boolean digitsOnly = true;
    for (int k = 0; k < text.length(); k++) {
      if ((text.charAt(k) < '0') || (text.charAt(k) > '9'))
        digitsOnly = false;
    }
    if (!digitsOnly) {
      Toolkit.getDefaultToolkit().beep();
      return;
    }
    if (newLength <= this.max)
      fb.replace(offs, length, text, attrs);
    else
      Toolkit.getDefaultToolkit().beep();
  }
}
