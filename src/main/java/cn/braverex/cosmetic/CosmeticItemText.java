/*
 * Draws one filled line of text from the baseline point x, y in its own size and colour. envelope
 * is the text's box and is measured again on every position change. The binary form is 36 bytes of
 * fixed fields followed by the UTF-8 text, and fromBinary reads them back in the same order. No
 * handles are offered: getControlPoint is null, setControlPoint does nothing, and hitTest always
 * reports a far distance.
 */
package cn.braverex.cosmetic;

import android.graphics.Paint.Style;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.SVGText;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A line of text whose baseline starts at x, y. Like the svg picture it has no handles: it moves,
 * scales and turns with its cosmetic only. type is always 5.
 */
public class CosmeticItemText extends CosmeticItem {

	/**
	 * Null after the no-argument constructor until fromBinary sets it.
	 */
	private String text;
	private float size;
	private int color;

	public CosmeticItemText() {
		super(0, 0);
		type = 5;
	}

	public CosmeticItemText(SVGText svgText) {
		super(svgText.x, svgText.y);
		type = 5;
		text = svgText.text;
		size = svgText.size;
		color = svgText.color;
		// Only for the envelope: x and y are already set, and text and size had to be assigned
		// first because the measurement uses them.
		setPosition(x, y);
	}

	@Override
	public void draw(IDisplay display) {
		// Style, colour and size are set on every call because setPosition reuses the same Paint
		// for measuring.
		paint.setStyle(Style.FILL);
		paint.setColor(color);
		paint.setTextSize(size);
		display.getCanvas().drawText(text, x, y, paint);
	}

	/*
	 * envelope, x, y, color, size, text length, text as UTF-8
	 */
	@Override
	public byte[] toBinary() {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			// Envelope values are stored as floats, so the doubles lose precision.
			output.write(Converter.floatToBytes((float) envelope.getXMin()));
			output.write(Converter.floatToBytes((float) envelope.getYMin()));
			output.write(Converter.floatToBytes((float) envelope.getXMax()));
			output.write(Converter.floatToBytes((float) envelope.getYMax()));
			output.write(Converter.floatToBytes(x));
			output.write(Converter.floatToBytes(y));
			output.write(Converter.intToBytes(color));
			output.write(Converter.floatToBytes(size));
			// The length counts bytes, not characters: three characters of which one takes two
			// bytes write 4.
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			output.write(Converter.intToBytes(bytes.length));
			output.write(bytes);
			return output.toByteArray();
		} catch (Exception e) {
			// Any failure ends in null below rather than a partial array.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int fromBinary(byte[] buffer, int start) {
		// Offsets follow toBinary: envelope floats at 0, 4, 8, 12, then x 16, y 20, color 24, size
		// 28, byte length 32, text from 36. The envelope is taken as saved, not measured again.
		int c = start;
		envelope.setXMin(Converter.bytesToFloatLittleEndian(buffer, c));
		envelope.setYMin(Converter.bytesToFloatLittleEndian(buffer, c + 4));
		envelope.setXMax(Converter.bytesToFloatLittleEndian(buffer, c + 8));
		envelope.setYMax(Converter.bytesToFloatLittleEndian(buffer, c + 12));
		x = Converter.bytesToFloatLittleEndian(buffer, c + 16);
		y = Converter.bytesToFloatLittleEndian(buffer, c + 20);
		color = Converter.bytesToIntLittleEndian(buffer, c + 24);
		size = Converter.bytesToFloatLittleEndian(buffer, c + 28);
		int length = Converter.bytesToIntLittleEndian(buffer, c + 32);
		text = new String(buffer, c + 36, length, StandardCharsets.UTF_8);
		// e.g. 40 for a 4-byte text.
		return 36 + length;
	}

	@Override
	public double[] getControlPoint(IDisplayTransformation transformation) {
		return null;
	}

	@Override
	public void setControlPoint(IDisplayTransformation transformation, int index, float x, float y) {
	}

	@Override
	public double hitTest(IDisplayTransformation transformation, float x, float y) {
		// Never picked for editing, as it has no handles.
		return 1000;
	}

	@Override
	public void move(float dx, float dy) {
		// Goes through setPosition so the envelope moves with the text.
		setPosition(x + dx, y + dy);
	}

	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		// The box from the font's ascent above the baseline to its descent below.
		paint.setTextSize(size);
		// Paint.ascent is negative, so at y 100 with ascent -20 and descent 5 the box spans y 80
		// to 105.
		envelope.putCoords(x, y + paint.ascent(), x + paint.measureText(text), y + paint.descent());
	}
}
