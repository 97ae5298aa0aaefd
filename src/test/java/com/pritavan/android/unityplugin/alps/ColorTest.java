/*
 * Checks the colour swatch ColorView and the ColorUtil helpers, with native graphics so that drawn
 * pixels can be read back. draw() measures and lays a swatch out at 100 by 100 and renders it into
 * a bitmap; the other tests compare ColorUtil results with fixed expected values.
 */
package com.pritavan.android.unityplugin.alps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import com.pritavan.android.unityplugin.alps.preferences.util.ColorUtil;
import com.pritavan.android.unityplugin.alps.preferences.views.ColorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The settings' colour swatch and colour helpers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private Bitmap draw(int color)
	{
		ColorView view = new ColorView(context);
		view.setColor(color);
		// Exact 100 x 100 measure specs fix the radius at 50, which the ring positions in the
		// first test depend on.
		view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 100, 100);
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void colorViewDrawsItsColorOverTheCheckerInsideABlackAndAWhiteRing()
	{
		// 100 x 100: radius 50, padding 10; the black ring covers 0..5, the white one 5..10.
		Bitmap red = draw(Color.RED);
		assertEquals(Color.RED, red.getPixel(50, 50));
		assertEquals(Color.BLACK, red.getPixel(50, 2));
		assertEquals(Color.WHITE, red.getPixel(50, 8));
		// The corner lies outside the circle and stays fully transparent.
		assertEquals(0, red.getPixel(1, 1));

		Bitmap checker = BitmapFactory.decodeResource(context.getResources(), R.drawable.checker);
		// A transparent colour lets the checker drawable show through, so the centre matches the
		// checker's own top-left pixel.
		assertEquals(checker.getPixel(0, 0), draw(Color.TRANSPARENT).getPixel(50, 50));
	}

	@Test
	public void mixWeightsTheFirstColorByPercent()
	{
		// Red mixes as 200 * 0.25 + 40 * 0.75 = 80; the equal blue channels stay 200.
		assertEquals(Color.argb(255, 80, 0, 200), ColorUtil.mix(Color.argb(255, 200, 0, 200), Color.argb(255, 40, 0, 200), 0.25f));
		// A percent of 1 returns the first colour whole, alpha included.
		assertEquals(0x80402010, ColorUtil.mix(0x80402010, 0xffffffff, 1f));
	}

	@Test
	public void derivedColors()
	{
		// Each channel is inverted, 0x10 to 0xef, 0x20 to 0xdf, 0x30 to 0xcf, and alpha 0xff
		// becomes 0.
		assertEquals(0x00efdfcf, ColorUtil.getInverseColor(0xff102030));
		// Grey 0x60 gets a dark shadow and 0x5f a light one, both at alpha 0x8f, so the switch
		// lies between the two.
		assertEquals(0x8f000000, ColorUtil.getShadowColor(Color.rgb(0x60, 0x60, 0x60)));
		assertEquals(0x8fffffff, ColorUtil.getShadowColor(Color.rgb(0x5f, 0x5f, 0x5f)));
		assertEquals(0x80123456, ColorUtil.getColorWithAlpha(0xff123456, 0x80));
		// Channels move down to coarser levels: 200 to 195, 14 to 0, and 30 stays.
		assertEquals(Color.argb(255, 195, 0, 30), ColorUtil.getQuantizedColor(Color.argb(255, 200, 14, 30)));
		// Twenty samples check that random colours come out opaque.
		for (int i = 0; i < 20; i++)
			assertEquals(0xff, Color.alpha(ColorUtil.getRandomColor()));
	}

	@Test
	public void themeColorIsTheThemesAttributeOr0()
	{
		context.setTheme(android.R.style.Theme_Material_Light);
		TypedValue accent = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
		assertNotEquals(0, accent.data);
		assertEquals(accent.data, ColorUtil.getThemeColor(context, android.R.attr.colorAccent));
		// An attribute that the theme does not define yields 0.
		assertEquals(0, ColorUtil.getThemeColor(context, R.attr.isAlphaShown));
	}
}
