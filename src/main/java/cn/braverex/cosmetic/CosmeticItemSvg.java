/*
 * Keeps an SVG image as one item that can be stretched, holding both the raw SVG bytes and the
 * SVGImage parsed from them with the scale, rotation and colour-replacement settings. draw renders
 * the parsed picture into a RectF that setPosition keeps in step with the envelope. toBinary
 * stores the settings and raw bytes, and fromBinary parses them again. The static split method
 * instead turns a stream into separate editable shape items.
 */
package cn.braverex.cosmetic;

import android.graphics.RectF;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.SVGCircle;
import cn.braverex.gridgis.util.SVGEllipse;
import cn.braverex.gridgis.util.SVGImage;
import cn.braverex.gridgis.util.SVGLine;
import cn.braverex.gridgis.util.SVGObject;
import cn.braverex.gridgis.util.SVGPath;
import cn.braverex.gridgis.util.SVGRect;
import cn.braverex.gridgis.util.SVGText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * svg图片（区别于图元分解，即解析之后的一个整体，可以拉伸）
 */
public class CosmeticItemSvg extends CosmeticItem{
	
    /**
     * Raw SVG bytes, kept so that toBinary can write the image again without re-encoding the
     * parsed form.
     */
    private byte[] data;
    private SVGImage svgImage;
	/**
	 * Target rectangle for drawPicture, which scales the picture to fit it. It is null until a
	 * parsing constructor or fromBinary has run.
	 */
	private RectF bounds;
	
	public CosmeticItemSvg()
	{
		super(0f, 0f);
		// Type code 6 marks this class; CosmeticItemRect uses 0.
		this.type=6;
	}
	
	public CosmeticItemSvg(float x,float y,InputStream svgInput,float rateX,float rateY,float degree,int originalColor,int replaceColor)
	{
		super(x, y);
	
		this.type=6;
		try {
			// read to the end: available() may count only part of the stream
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads in 4096-byte chunks until read reports no more bytes, gathering the whole
			// stream in memory before parsing.
			byte[] chunk = new byte[4096];
			for (int n; (n = svgInput.read(chunk)) > 0;)
				out.write(chunk, 0, n);
			data=out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}

		ByteArrayInputStream input = new ByteArrayInputStream(data);
		// Parsing works from the buffered copy, so the caller's stream is never read twice.
		svgImage=new SVGImage(input,rateX,rateY,degree,originalColor,replaceColor);
		// This Envelope constructor takes xmin, xmax, ymin, ymax, which is a different order from
		// putCoords.
		this.envelope=new Envelope(x, x+svgImage.getWidth(), y, y+svgImage.getHeight());
		bounds=new RectF(x, y, x+svgImage.getWidth(), y+svgImage.getHeight());
	}
	
	public CosmeticItemSvg(float x,float y,String filename,float rateX,float rateY,float degree,int originalColor,int replaceColor)
	{
		super(x, y);
	
		try {
			File file=new File(filename);
			int length=(int) file.length();
			
			InputStream input=new FileInputStream(filename);
			// The buffer is sized from the file's length and filled by one read, and it only
			// serves later calls to toBinary.
			data=new byte[length];
			input.read(data);	
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.type=6;


		// The image itself is parsed from the file name, separately from the bytes read above.
		svgImage=new SVGImage(filename,rateX,rateY,degree,originalColor,replaceColor);
		this.envelope=new Envelope(x, x+svgImage.getWidth(), y, y+svgImage.getHeight());
		bounds=new RectF(x, y, x+svgImage.getWidth(), y+svgImage.getHeight());

	}
	
	public static CosmeticItem[] split(InputStream svgStream,int originalColor,int replaceColor)
	{
		// Returns null when parsing gives null or no objects, so callers must check before using
		// the array.
		SVGObject[] svgObjects=SVGImage.getSVGObjects(svgStream,originalColor,replaceColor);
		
		if(svgObjects==null)
			return null;
		int count=svgObjects.length;
		if(count==0)
			return null;
		
		CosmeticItem[] cosmeticItems=new CosmeticItem[count];
		
		// Each object becomes the item that matches its runtime class; an object matching no
		// branch leaves a null slot at that index.
		for (int i = 0; i < count; i++) {
			SVGObject svgObject=svgObjects[i];
			if(svgObject instanceof SVGRect)
			{
				cosmeticItems[i]=new CosmeticItemRect((SVGRect)svgObject);
			}
			else if(svgObject instanceof SVGLine)
			{
				cosmeticItems[i]=new CosmeticItemLine((SVGLine)svgObject);
			}
			else if(svgObject instanceof SVGCircle)
			{
				cosmeticItems[i]=new CosmeticItemCircle((SVGCircle)svgObject);
			}
			else if(svgObject instanceof SVGEllipse)
			{
				cosmeticItems[i]=new CosmeticItemEllipse((SVGEllipse)svgObject);
			}
			else if(svgObject instanceof SVGPath)
			{
				cosmeticItems[i]=new CosmeticItemPath((SVGPath)svgObject);
			}
			else if(svgObject instanceof SVGText)
			{
				cosmeticItems[i]=new CosmeticItemText((SVGText)svgObject);
			}
			
		}
		return cosmeticItems;
	}

	@Override
	public void draw(IDisplay display) 
	{		
		display.getCanvas().drawPicture(svgImage.getPicture(), bounds);
	}
	
	/*
	 * envelope, x, y, rateX, rateY, degree, originalColor, replaceColor, dataSize, svg data
	 */
	@Override
	public int fromBinary(byte[] buffer, int start) {
		// Layout: envelope, x, y, rateX, rateY, degree and two colours, each 4 bytes, then a
		// 4-byte length and that many SVG bytes, all read little-endian.
		int c=start;
		
		envelope.setXMin(Converter.bytesToFloatLittleEndian(buffer, c));
		c+=4;
		envelope.setYMin(Converter.bytesToFloatLittleEndian(buffer, c));
		c+=4;
		envelope.setXMax(Converter.bytesToFloatLittleEndian(buffer, c));
		c+=4;
		envelope.setYMax(Converter.bytesToFloatLittleEndian(buffer, c));
		c+=4;
		x=Converter.bytesToFloatLittleEndian(buffer, c);
		c+=4;
		y=Converter.bytesToFloatLittleEndian(buffer, c);
		c+=4;
		
		float rateX=Converter.bytesToFloatLittleEndian(buffer, c);
		c+=4;
		float rateY=Converter.bytesToFloatLittleEndian(buffer, c);
		c+=4;
		float degree=Converter.bytesToFloatLittleEndian(buffer, c);
		c+=4;
		int originalColor=Converter.bytesToIntLittleEndian(buffer, c);
		c+=4;
		int replaceColor=Converter.bytesToIntLittleEndian(buffer, c);
		c+=4;
		
		int dataSize=Converter.bytesToIntLittleEndian(buffer, c);
		c+=4;
		
		// The SVG bytes are copied out of the buffer, so this item does not depend on the caller's
		// array afterwards.
		data=new byte[dataSize];
		System.arraycopy(buffer, c, data, 0, dataSize);
		ByteArrayInputStream input = new ByteArrayInputStream(data, 0, dataSize);
		svgImage=new SVGImage(input,rateX,rateY,degree,originalColor,replaceColor);
		// The stored envelope is read above but replaced here by one worked out from x, y and the
		// parsed image size.
		this.envelope=new Envelope(x, x+svgImage.getWidth(), y, y+svgImage.getHeight());
		bounds=new RectF(x, y, x+svgImage.getWidth(), y+svgImage.getHeight());
		
		try {
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Twelve 4-byte fields make 48 bytes, so 1000 SVG bytes give 1048 bytes consumed.
		return 48+dataSize;
	}
	
	@Override
	public double[] getControlPoint(IDisplayTransformation transformation) {
		// No corner handles are offered; setControlPoint below does nothing.
		return null;
	}
	
	public SVGImage getSVGImage() {
		return svgImage;
	}
	
	@Override
	public double hitTest(IDisplayTransformation transformation, float x, float y) {
		//固定返回较大的距离
		return 1000;
	}

	@Override
	public void move(float x,float y) {
		this.setPosition(this.x+=x, this.y+=y);
	}

	@Override
	public void setControlPoint(IDisplayTransformation transformation, int index,
			float x, float y) {
		
	}

	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		// bounds and envelope are both recomputed from the image size, so the picture is drawn
		// where the envelope says it is.
		bounds.set(x,y,x+svgImage.getWidth(),y+svgImage.getHeight());
		envelope.putCoords(x, y, x+svgImage.getWidth(), y+svgImage.getHeight());
	}

	@Override
	public byte[] toBinary() {
		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();//创建字节输出对象

		try {

			byteOutput.write(Converter.floatToBytes((float)envelope.getXMin()));
			byteOutput.write(Converter.floatToBytes((float)envelope.getYMin()));
			byteOutput.write(Converter.floatToBytes((float)envelope.getXMax()));
			byteOutput.write(Converter.floatToBytes((float)envelope.getYMax()));
			
			byteOutput.write(Converter.floatToBytes(x));
			byteOutput.write(Converter.floatToBytes(y));
			
			// The scale, angle and colours are taken back from svgImage, so this record rebuilds
			// the same image in fromBinary.
			byteOutput.write(Converter.floatToBytes(svgImage.getRateX()));
			byteOutput.write(Converter.floatToBytes(svgImage.getRateY()));
			byteOutput.write(Converter.floatToBytes(svgImage.getAngle()));
			byteOutput.write(Converter.intToBytes(svgImage.getOriginalColor()));
			byteOutput.write(Converter.intToBytes(svgImage.getReplaceColor()));
			
			// The length prefix lets fromBinary know how many bytes to copy and what to report as
			// consumed.
			byteOutput.write(Converter.intToBytes(data.length));
			byteOutput.write(data);
			
			return byteOutput.toByteArray();
		} catch (Exception e) {
			// Any failure, including one while writing the data, yields null.
			e.printStackTrace();
			return null;
		}
	}
}
