/*
 * Sets up an inherited midlet with a screen, colours and padding, switches to a small proportional
 * font on displays narrower than 150 pixels, removes one entry from the main menu on init, and
 * draws a loading screen as a centred bar filled with a horizontal colour gradient.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Discworld extends GameMidlet{

	public Discworld(){
		super(new GameScreen(), true, false, new int[]{0x00FFFFFF, 0x00000000});
		layoutMode=0x01;
		if (canvas.getWidth()<150){
			font = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}

		rawColor=0x00FFFF00;
		paddingX=6;
		if (!asciiMode){
			whiteColor=0x00000000;
		}else{
			whiteColor=0x00E9AB29;
		}
		accentColor=0x00E6D02F;
	}

	public final void onInit() {
		mainMenu= removeItem(mainMenu, strings[31]);
	}

	private int startRed=255, startGreen=196, startBlue=0;
	private int endRed=0, endGreen=0, endBlue=0;
	private int barHeight;
	private int barWidth;
	public final void paintProgress(Graphics g, int percent) {
                barHeight = canvas.getHeight()/10;
		barWidth = canvas.getWidth()-5;
		g.setColor(0);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

		// Uses fixed point scaled by 256, so with barWidth 235 and percent 50 the factor is
		// 12800/100 = 128 and the fill width is 235*128>>8 = 117.
		int w = ((barWidth*((percent<<8)/100))>>8);
		int _h = barHeight;
		int x = (canvas.getWidth()-barWidth)/2 ;
		int y = (canvas.getHeight()-barHeight)/2;
		g.setColor(0x00FFFF33);
		g.drawRect(x-1, y-1, barWidth+2, _h+2);


		// colour fades from the end colour at the left to the start colour at the fill edge
		for (int n=0; n<w; n++){

			// d is the remaining fill width as a fraction of 256, so for a full bar at n=0 it is
			// 256 and red is 255 + (-255*256>>8) = 0.
			int d = ((w-n) << 8)/barWidth;
			g.setColor(startRed+(((endRed-startRed)*d) >>8), startGreen+(((endGreen-startGreen)*d) >>8), 
                			   startBlue+(((endBlue-startBlue)*d) >>8));
			g.drawLine(x+n, y, x+n, y+_h);
		}


	}
	

}
