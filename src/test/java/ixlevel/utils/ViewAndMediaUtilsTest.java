/*
 * Tests three pieces in isolation from the app screens: how the circle image view scales its
 * bitmap, the filtering of encoder MIME types down to audio, and drawable tinting. Legacy graphics
 * mode is used so the shadow canvas records each drawn circle together with its paint, which makes
 * the shader's matrix readable after drawing.
 */
package ixlevel.utils;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaFormat;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.Collections;

import ixlevel.commons.views.CircleImageView;
import ixlevel.media.audiorecorder.R;
import ixlevel.utils.resource.DrawableUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A view and utilities that no job reaches yet: the circle view, the audio encoder types and
 * tinting. Legacy graphics record what is drawn, on x86 and Arm alike.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ViewAndMediaUtilsTest {

    @Test
    public void circleImageViewWithoutADeclaredScaleTypeScalesItsBitmapIntoTheCircle() {
        Application app = RuntimeEnvironment.getApplication();
        // An empty attribute set means no scale type is declared.
        CircleImageView view = new CircleImageView(app, Robolectric.buildAttributeSet().build());
        // A 50x50 red bitmap goes into a view measured and laid out at exactly 100x100.
        Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        view.setImageBitmap(bitmap);
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // Drawing onto a plain canvas lets the shadow record the circle the view paints.
        view.draw(canvas);

        // The first drawn circle's paint carries a BitmapShader whose local matrix maps the bitmap
        // onto the view; scaling 50 px to 100 px gives 2 on both axes.
        Matrix matrix = new Matrix();
        ((BitmapShader) shadowOf(canvas).getDrawnCircle(0).paint.getShader()).getLocalMatrix(matrix);
        float[] values = new float[9];
        matrix.getValues(values);
        assertEquals(2f, values[Matrix.MSCALE_X], 0.001f);
        assertEquals(2f, values[Matrix.MSCALE_Y], 0.001f);
    }

    @Test
    public void audioEncoderTypesLeaveOutVideoEncoders() {
        // One audio encoder and one video encoder are registered, and only the audio MIME type
        // must come back.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1)).build()).build());
        // The video codec is flagged as an encoder as well, so the result must depend on the MIME
        // type, not on the encoder flag.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setColorFormats(new int[] {21})
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 320, 240)).build()).build());
        assertEquals(Collections.singletonList("audio/mp4a-latm"), MediaUtils.getAudioEncoderMIMETypes());
    }

    @Test
    public void tintingAResourceDrawableLeavesOtherUsesOfItUntinted() {
        Application app = RuntimeEnvironment.getApplication();
        // The tinted drawable must carry a PorterDuff color filter built from the given color
        // resource.
        Drawable tinted = DrawableUtils.getTintedDrawable(app.getResources(), R.drawable.ic_menu_1, R.color.menu_1_color);
        assertTrue(tinted.getColorFilter() instanceof PorterDuffColorFilter);
        // A fresh load of the same resource has no filter, so the tint stays on the returned
        // drawable and does not reach other users of the resource.
        assertNull(app.getResources().getDrawable(R.drawable.ic_menu_1).getColorFilter());
    }
}
