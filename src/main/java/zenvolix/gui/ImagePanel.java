/*
 * Paints an image from the class path at the panel's top-left corner. The constructor starts
 * loading with prepareImage, using the panel itself as the observer, so loading progress arrives
 * through imageUpdate, which sizes the panel to the reported width and height.
 */
package zenvolix.gui;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.JComponent;

/**
 * Component that paints an image loaded from the class path
 */
public final class ImagePanel extends JComponent {
    private Image image;

    public ImagePanel(final String  filename)  {
        URL   url  =  getClass().getResource(filename); 
        image = Toolkit.getDefaultToolkit().getImage(url);
        prepareImage(image, this);
    }

    public final void  paintComponent(final Graphics g)  {
    	if(image==null) {System.out.print("null\n");}
        g.drawImage(image,  0,  0,  this);
    }

    public final boolean  imageUpdate(final Image img, final int flags, final int x, final int y, final int w, final int h)  {
        setSize(w, h);
        // Once ALLBITS is set the whole image is in, so the panel repaints and returns false to
        // stop further updates; returning true keeps them coming.
        if  ((flags  &  ALLBITS)  !=  0)  {
            repaint();
            return  false;
        }
        return  true;
    }
}
