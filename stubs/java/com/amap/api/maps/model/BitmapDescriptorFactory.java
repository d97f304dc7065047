// Stand-in for AMap's BitmapDescriptorFactory: makes marker icons from a view (rendered to a bitmap) or a resource.
package com.amap.api.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.amap.api.maps.MapView;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /** Measures the view at its own size, lays it out and draws it onto a bitmap. */
    public static BitmapDescriptor fromView(View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return new BitmapDescriptor(bitmap);
    }

    /** Decodes an image resource of the app (the context comes from the first MapView created). */
    public static BitmapDescriptor fromResource(int resId) {
        Context context = MapView.appContext();
        if (context == null) {
            throw new IllegalStateException("fromResource needs a MapView to have been created first");
        }
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if (bitmap == null) {
            // Not a bitmap file (e.g. an XML drawable): draw the drawable instead.
            Drawable drawable = context.getDrawable(resId);
            int width = Math.max(1, drawable.getIntrinsicWidth());
            int height = Math.max(1, drawable.getIntrinsicHeight());
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(new Canvas(bitmap));
        }
        return new BitmapDescriptor(bitmap);
    }
}
