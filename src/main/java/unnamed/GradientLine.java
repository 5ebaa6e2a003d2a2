package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class GradientLine
extends DrawableItem
{

	private int startColor;
	private int endColor;
	private int strokeStyle;
	private LayoutUnit startRamp;
	private LayoutUnit endRamp;
	private int[] cachedColors;
	private int cachedLength;
	private int cachedStart;
	private int cachedEnd;
	
	/**
	 * Creates a new gradient line.
	 * @param startColor0 RGB color specification of the source color.
	 * @param endColor0 RGB color specification of the destination color.
	 * @param strokeStyle0 the stroke style.
	 * @param startRamp0 optional location of ramping start
	 * @param endRamp0 optional location of ramping end
	 * @param rampIsPercent if true, the rampings are set relative to the height, if false, in pixels.
	 */
	public GradientLine(int startColor0, int endColor0, int strokeStyle0, int startRamp0, int endRamp0, boolean rampIsPercent) {
		this(startColor0, endColor0, strokeStyle0, new LayoutUnit( startRamp0, rampIsPercent ), new LayoutUnit( endRamp0, rampIsPercent ));
	}

	/**
	 * Creates a new gradient line.
	 * @param startColor0 RGB color specification of the source color.
	 * @param endColor0 RGB color specification of the destination color.
	 * @param strokeStyle0 the stroke style.
	 * @param startRamp0 optional location of ramping start
	 * @param endRamp0 optional location of ramping end
	 */
	public GradientLine(int startColor0, int endColor0, int strokeStyle0, LayoutUnit startRamp0, LayoutUnit endRamp0) {
		super();
		this.startColor = startColor0;
		this.endColor = endColor0;
		this.strokeStyle = strokeStyle0;
		
		// The ramp is kept only when both ends are given and resolve to different values at 100;
		// otherwise the whole height is graded. An end that lies before the start is moved to 100
		// percent.
		if (startRamp0 != null && endRamp0 != null && startRamp0.resolve( 100 ) != endRamp0.resolve( 100 ) ) {
			this.startRamp = startRamp0;
			if (endRamp0.resolve( 100 ) < startRamp0.resolve( 100 )) {
				endRamp0 = new LayoutUnit( 100, true );
			}
			this.endRamp = endRamp0;
		}
	}

	@Override
	public void paintAt(int x, int y, int availableWidth,
			int height, Graphics g) 
	{
		if (height <= 0) {
			return;
		}
		g.setStrokeStyle( this.strokeStyle );
		// Taken from the cache first. Without a ramp, startPos stays at cachedStart, which is 0
		// unless it was read from a stream.
		int startPos = this.cachedStart;
		int endPos = this.cachedEnd;
		// recompute the color ramp only when the height changed
		if (this.cachedColors == null || this.cachedLength != height) {
			int len = height;
			if (this.startRamp != null) {
				this.cachedStart = this.startRamp.resolve( height );
				this.cachedEnd = this.endRamp.resolve( height );
				len = this.cachedEnd - this.cachedStart;
				startPos = this.cachedStart;
				endPos = this.cachedEnd;
			} else {
				this.cachedEnd = height;
				endPos = height;
			}
			// One colour per ramp row. If the ramp resolves to 10 and 40 at height 50, rows 10 to
			// 39 use 30 colours.
			this.cachedColors = ColorFilters.gradientColors( this.startColor, this.endColor, len );
			this.cachedLength = height;
		} 
		// Rows before the ramp use startColor; rows after it keep the last ramp colour.
		g.setColor( this.startColor );
		for (int i = 0; i < height; i++) {
			if (i >= startPos && i < endPos) {
				g.setColor( this.cachedColors[ i - startPos ] );
			}
			g.drawLine( x, y, x + availableWidth, y );
			y++;
		}
		// Reset so later drawing is not affected by this stroke style.
		g.setStrokeStyle( Graphics.SOLID );
	} //paintAt

	public GradientLine() {
	}

	/**
	 * The order must mirror writeTo exactly. Cached colours are preceded by a presence flag and
	 * their length.
	 */
	public void readFrom(DataInputStream in) throws IOException {
		super.readFrom(in);
		this.endColor = in.readInt();
		this.endRamp = (LayoutUnit) Serializer.read( in );
		this.cachedEnd = in.readInt();
		boolean hasCachedColors = in.readBoolean();
		if (hasCachedColors) {
			int len = in.readInt();
			this.cachedColors = new int[ len ];
			for (int i=0; i<len; i++) {
				this.cachedColors[i] = in.readInt();
			}
		}
		this.cachedLength = in.readInt();
		this.startRamp = (LayoutUnit) Serializer.read( in );
		this.cachedStart = in.readInt();
		this.strokeStyle = in.readInt();
		this.startColor = in.readInt();
	}


	public void writeTo(DataOutputStream out) throws IOException {
		super.writeTo(out);
		out.writeInt(this.endColor);
		Serializer.write( this.endRamp, out );
		out.writeInt(this.cachedEnd);
		if (this.cachedColors != null) {
			out.writeBoolean(true);
			int len = this.cachedColors.length;
			out.writeInt(len);
			for (int i=0; i<len; i++) {
				out.writeInt(this.cachedColors[i]);
			}
		} else {
			out.writeBoolean( false );
		}
		out.writeInt(this.cachedLength);
		Serializer.write( this.startRamp, out );
		out.writeInt(this.cachedStart);
		out.writeInt(this.strokeStyle);
		out.writeInt(this.startColor);
	}
	
} //class
