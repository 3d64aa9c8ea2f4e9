/*
 * A marker drawn from a bitmap. On demand it also builds a colour-inverted copy of that bitmap and
 * keeps it for later calls.
 */
package cn.braverex.gridgis.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import cn.braverex.gridgis.util.Image;

public class PictureMarkerSymbol extends MarkerSymbol implements IPictureMarkerSymbol {

  private Image picture;
  private Image reversePicture;

  public PictureMarkerSymbol(float size, float angle, int color, float xOffset,
      float yOffset, Image picture) {
    super(size, angle, color, xOffset, yOffset);
    this.picture = picture;
  }

  public void setColor(int r, int g, int b) {
    // Color.rgb builds an opaque colour from components of 0 to 255.
    setColor(Color.rgb(r, g, b));
  }

  @Override
  public Image getPicture() {
    return picture;
  }

  @Override
  public Image getReversePicture() {
    // Built once, on the first call, so picture must be non-null by then; later calls return the
    // same Image.
    if (reversePicture == null) {
      Bitmap bitmap = picture.getBitmap();
      // ARGB_8888 keeps the alpha channel, so transparent areas stay transparent in the copy.
      Bitmap reverse = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
          Bitmap.Config.ARGB_8888);
      Paint paint = new Paint();
      // 255 - r, 255 - g, 255 - b; alpha kept
      paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[] {
          -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0 })));
      new Canvas(reverse).drawBitmap(bitmap, 0, 0, paint);
      // The copy carries the source picture's fileName.
      reversePicture = new Image(reverse, picture.fileName);
    }
    return reversePicture;
  }
}
