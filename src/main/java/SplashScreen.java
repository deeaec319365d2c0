import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This canvas displays an image centred, over a background and optionally dismisses itself after
 * a given number of milliseconds.
 * 
 */
public final class SplashScreen extends Canvas implements Runnable
{
	private Display display;

	private Displayable next;

	private Image image;
	
	private int delay = -1;
	
	private int bgColor;
	
	/**
	 * The midlet is used only for its ready flag.
	 */
	private Dose midlet;
	
	/**
	 * @param nextDisplayable the screen shown when this one is dismissed
	 * @param image the image drawn in the centre
	 * @param texts not used
	 * @param delay the number of milliseconds to display this screen; -1 keeps it from being dismissed
	 * @param bgColor the color to set the background of the canvas
	 * @param midlet the app that must be ready before this screen is dismissed
	 */
	public SplashScreen(Display display, Displayable nextDisplayable, Image image, String[] texts, int delay,
		int bgColor, Dose midlet)
	{
		this.display = display;
		next = nextDisplayable;
		this.image = image;
		
		this.delay = delay;
		this.bgColor = bgColor;
		this.midlet = midlet;
	}

	protected void paint(Graphics g)
	{
		// bgColor is 0xRRGGBB.
		g.setColor(bgColor);
		g.fillRect(0,0,getWidth(),getHeight());
		
		/* draw image */
		g.drawImage(image, getWidth() /2, getHeight() /2, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	/**
	 * showNotify runs each time the canvas becomes visible, starting a timer thread while delay is
	 * still positive.
	 */
	protected void showNotify()
	{
		/* only start the timer if the delay is > 0 */
		if (delay > 0)
		{
			(new Thread(this)).start();
		}
	}
	
	/**
	 * Setting delay to -1 marks the screen as dismissed, so later key presses or a finishing timer
	 * return at once. The caller's thread is blocked in 250 ms steps until the midlet sets ready.
	 */
	private void dismiss()
	{
		if (delay == -1)
			return;
		
		delay = -1;
		
		/* Dose not ready yet? Wait here. */ 
		while (!midlet.ready) {
			try {
				Thread.sleep( 250 );
			} catch (Throwable t) {
			}
		}
		
		display.setCurrent(next);
	}

	// doesn't actually check the buttons...
	protected void keyPressed(int c) {
		dismiss();
	}

	protected void pointerPressed(int x, int y) {
		dismiss();
	}
	
	public void run()
	{
		if (delay > 0)
		{
			try
			{
				Thread.sleep( delay );
			}
			catch (Exception e)
			{
			}
	
			/* we can get here and still need to show this, so do not blindly call */
			if (delay > 0)
				dismiss();
		}
	}
}
