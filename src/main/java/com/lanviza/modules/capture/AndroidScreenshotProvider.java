/*
 * Renders the app's visible window root views into one shared ARGB bitmap on the UI thread. It
 * passes that bitmap to a ScreenCaptureListener with the ad view areas it finds, plus a view tree
 * and the on-screen texts when asked. Before each root is drawn, prepareDrawState() changes its
 * hierarchy for the moment of drawing: it inserts wrapper views after SurfaceView, TextureView and
 * WebView children so their content can be drawn. It also makes password text (or all input text)
 * transparent, sets views with hidden ids to alpha zero, and applies optional invalidation fixes.
 * Each change records an undo command, and restoreDrawState() runs those once drawing is done.
 * Each early exit and caught error reports four nulls to the listener instead.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.Config;
import com.lanviza.modules.capture.restore.WebViewWrapper;
import com.lanviza.utils.Strings;
import com.lanviza.utils.ViewNode;
import com.lanviza.utils.ViewUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class AndroidScreenshotProvider implements ScreenshotProvider {

  /**
   * Fully transparent; clears the reused bitmap and hides text colours.
   */
  private static final int TRANSPARENT = Color.argb(0, 0, 0, 0);
  /**
   * The class and variation bits that a text or number password field sets; prepareDrawState()
   * matches them by mask.
   */
  private static final int INPUT_TYPE_TEXT_PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
  private static final int INPUT_TYPE_NUMBER_PASSWORD = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;

  private final ScreenCaptureListener screenCaptureListener;
  private final HiddenViews hiddenViews;

  /**
   * Kept between captures and reused while the size matches; the listener receives this same
   * object, which the next capture erases and redraws.
   */
  private Bitmap bitmap = null;
  /**
   * When true, every visible EditText is hidden instead of only password fields.
   */
  private boolean hideAllUserInput = false;
  private boolean invalidateViewGroups = false;
  private boolean invalidateNativescript = false;
  private boolean invalidateAppBar = false;
  private boolean recordTextOnScreen = false;
  private boolean recordViewTree = false;

  public AndroidScreenshotProvider(HiddenViews hiddenViews, ScreenCaptureListener screenCaptureListener) {
    this.hiddenViews = hiddenViews;
    this.screenCaptureListener = screenCaptureListener;
  }

  @Override
  public void takeScreenshot(View[] allViews) {
    // Ordering, filtering and sizing run on the calling thread. Views must be drawn on the UI
    // thread: drawing runs at once when called there, and is posted to it otherwise.
    final List<View> viewsToRender = orderAndFilterViews(allViews);
    final int biggestHeight = findBiggestHeight(viewsToRender);
    final int biggestWidth = findBiggestWidth(viewsToRender);

    if (Looper.myLooper() == Looper.getMainLooper()) {
      takeScreenshot(biggestWidth, biggestHeight, hiddenViews, viewsToRender, screenCaptureListener);
      return;
    }
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        takeScreenshot(biggestWidth, biggestHeight, hiddenViews, viewsToRender, screenCaptureListener);
      }
    });
  }

  private void takeScreenshot(int pixelCountX,
                              int pixelCountY,
                              HiddenViews hiddenViews,
                              List<View> viewsToRender,
                              ScreenCaptureListener screenCaptureListener) {

    try {
      // Nothing is visible after filtering, so no bitmap is made.
      if (viewsToRender.size() < 1) {
        screenCaptureListener.onNewScreenshot(null, null, null, null);
        return;
      }

      // Hiding views relies on View.setAlpha, which arrived in API 11, so older devices with
      // hidden views get no capture at all.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && !hiddenViews.isEmpty()) {
        Log.v(Config.TAG, "API<11 and secure-view-id is set, won't be able to protected views. Disabling screenshots");
        screenCaptureListener.onNewScreenshot(null, null, null, null);
        return;
      }

      // Zero when no root has been laid out yet, a size that Bitmap.createBitmap rejects.
      if (pixelCountX <= 0 || pixelCountY <= 0) {
        screenCaptureListener.onNewScreenshot(null, null, null, null);
        return;
      }

      // reset bitmap if dimensions don't fit
      if (bitmap != null && (bitmap.getWidth() != pixelCountX || bitmap.getHeight() != pixelCountY)) {
        bitmap = null;
      }

      // Out-of-memory is caught here, which leaves the field null so the next call tries a fresh
      // allocation.
      boolean couldNotAllocateBitmap = false;
      if (bitmap == null) {
        try {
          bitmap = Bitmap.createBitmap(pixelCountX, pixelCountY, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
          Log.e(Config.TAG, Strings.COULD_NOT_ALLOCATE_SCREENSHOT_BITMAP_OUT_OF_MEMORY_ERROR);
          bitmap = null;
          couldNotAllocateBitmap = true;
        }
      }

      if (couldNotAllocateBitmap) {
        screenCaptureListener.onNewScreenshot(null, null, null, null);
        return;
      }

      // A reused bitmap still holds the last capture where no window draws now.
      bitmap.eraseColor(TRANSPARENT);
      Canvas canvas = new Canvas(bitmap);
      List<AdView> ads = new ArrayList<AdView>();
      // Roots are drawn in list order, so later ones (higher Z on API 21 and up) paint over
      // earlier ones.
      for (View view : viewsToRender) {
        drawView(canvas, hiddenViews, view);
        ads.addAll(detectScreenshotAds(view));
      }

      HashSet<String> uniqueTexts = new HashSet<String>();
      // The tree is built on every capture; the two record flags only decide whether the tree and
      // the collected texts are handed on, while ads are always passed.
      ViewNode viewTree = ViewUtils.getViewTreeJson(viewsToRender, hiddenViews, pixelCountX, pixelCountY, uniqueTexts);
      screenCaptureListener.onNewScreenshot(
        bitmap,
        recordViewTree ? viewTree : null,
        recordTextOnScreen ? uniqueTexts : null,
        ads
      );
    } catch (Throwable e) {
      // Any throwable, including errors raised while app views draw, ends in a report of nulls.
      Log.e(Config.TAG, Strings.EXCEPTION_WHILE_DRAWING_VIEW_TREE, e);
      screenCaptureListener.onNewScreenshot(null, null, null, null);
    }
  }

  private List<AdView> detectScreenshotAds(View view) {
    List<AdView> adViews = new ArrayList<AdView>();
    // Takes the views that ViewUtils.filterPrefix matches against this prefix; only those already
    // measured to a positive size are reported.
    List<View> possibleAdViews = ViewUtils.filterPrefix(view, Strings.COM_GOOGLE_ADS_AD_VIEW);
    if (possibleAdViews.size() == 0) {
      return adViews;
    }

    for (View ad : possibleAdViews) {
      int width = ad.getMeasuredWidth();
      int height = ad.getMeasuredHeight();
      if (width > 0 && height > 0) {
        int[] coordinates = new int[2];
        ad.getLocationOnScreen(coordinates);
        // Uses screen coordinates: a view at (10, 20) measured 300x50 gives Rect(10, 20, 310, 70).
        Rect rect = new Rect(coordinates[0], coordinates[1], coordinates[0] + width, coordinates[1] + height);
        adViews.add(new AdView(Strings.COM_GOOGLE_ADS_AD_VIEW, ad, rect));
      }
    }

    return adViews;
  }

  private void drawView(Canvas canvas, HiddenViews hiddenViews, View screen) {
    // A root that is itself hidden is left out entirely, so its area stays transparent.
    if (hiddenViews.isHidden(screen)) {
      return;
    }

    int[] coordinates = new int[2];
    Matrix matrix = new Matrix();

    screen.getLocationOnScreen(coordinates);
    // Each root is drawn at its own screen position on the shared canvas; setMatrix replaces the
    // previous root's translation rather than adding to it.
    matrix.setTranslate(coordinates[0], coordinates[1]);
    canvas.setMatrix(matrix);

    DrawState drawState = prepareDrawState(screen, hiddenViews, screenCaptureListener);

    try {
      screen.draw(canvas);
    } finally {
      restoreDrawState(drawState);
    }
  }

  private BitmapSurfaceHolder patchAirWindowSurfaceView(SurfaceView surfaceView, ScreenCaptureListener screenCaptureListener) {
    try {
      // Reads the SurfaceView's holder field by reflection, under the name held in
      // Strings.M_SURFACE_HOLDER.
      Field holderField = surfaceView.getClass().getDeclaredField(Strings.M_SURFACE_HOLDER);
      holderField.setAccessible(true);

      Object currentValue = holderField.get(surfaceView);
      BitmapSurfaceHolder result;

      // Only the first call for a view swaps in the holder that the listener supplies; later calls
      // find it already in place and reuse it. Any reflection or cast error returns null, and the
      // surface then gets no wrapper.
      if (!(currentValue instanceof BitmapSurfaceHolder)) {
        Log.d(Config.TAG, Strings.CONVERTING_M_SURFACE_HOLDER_TO_OUR_OWN_CLASS_FOR_THE_FIRST_TIME);
        result = (BitmapSurfaceHolder) screenCaptureListener.onSurfaceHolderCallbackSurfaceViewChanged((SurfaceHolder) currentValue);
        holderField.set(surfaceView, result);
        Log.d(Config.TAG, Strings.AIR_WINDOW_SURFACE_VIEW_IS_NOW_PATCHED + currentValue);
      } else {
        result = (BitmapSurfaceHolder) currentValue;
      }

      holderField.setAccessible(false);
      return result;
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Holds the undo steps of one drawView() call, in the order the changes were made.
   */
  private static class DrawState {
    public List<UndoCommand> undoCommands = new ArrayList<UndoCommand>();
  }

  private void restoreDrawState(DrawState drawState) {
    // Runs the undo steps in the order they were recorded.
    for (UndoCommand undoCommand : drawState.undoCommands) {
      undoCommand.execute();
    }
  }

  private DrawState prepareDrawState(View screen, HiddenViews hiddenViews, ScreenCaptureListener screenCaptureListener) {
    DrawState result = new DrawState();

    List<SurfaceView> surfaceViews = ViewUtils.filter(screen, SurfaceView.class);
    for (SurfaceView surfaceView : surfaceViews) {
      if (hiddenViews.isHidden(surfaceView)) {
        continue;
      }

      // Clearing this flag lets the SurfaceView's own draw() reach the canvas; the undo command
      // sets it back.
      if (surfaceView.willNotDraw()) {
        surfaceView.setWillNotDraw(false);

        UndoWillNotDrawCommand command = new UndoWillNotDrawCommand(surfaceView);
        result.undoCommands.add(command);

      }

      // The parent is cast to ViewGroup; a cast failure propagates to the catch in
      // takeScreenshot().
      ViewGroup parent = (ViewGroup) surfaceView.getParent();

      if (surfaceView instanceof GLSurfaceView) {
        int index = ViewUtils.findViewIndex(surfaceView);

        GLSurfaceWrapperView glSurfaceWrapperView = new GLSurfaceWrapperView(surfaceView.getContext(), (GLSurfaceView) surfaceView);
        glSurfaceWrapperView.layout(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom());
        glSurfaceWrapperView.invalidate();
        glSurfaceWrapperView.setWillNotDraw(false);

        // Inserting at index + 1 puts the wrapper right after the surface in its parent's draw
        // order, so it paints over the surface with the same bounds; the undo command removes it
        // again.
        parent.addView(glSurfaceWrapperView, index + 1);

        RemoveViewUndoCommand removeViewUndoCommand = new RemoveViewUndoCommand(glSurfaceWrapperView);
        result.undoCommands.add(removeViewUndoCommand);

      }

      // A view of this class gets a wrapper with no GL view set, laid out over it.
      if (surfaceView.getClass().getName().equals(Strings.CORONA_SURFACE_VIEW)) {
        ViewGroup mainParent = (ViewGroup) surfaceView.getParent();
        int index = ViewUtils.findViewIndex(surfaceView);

        GLSurfaceWrapperView glSurfaceWrapperView = new GLSurfaceWrapperView(surfaceView.getContext());
        glSurfaceWrapperView.setGlSurfaceView(null);
        glSurfaceWrapperView.layout(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom());

        mainParent.addView(glSurfaceWrapperView, index + 1);

        glSurfaceWrapperView.invalidate();

        RemoveViewUndoCommand removeViewUndoCommand = new RemoveViewUndoCommand(glSurfaceWrapperView);
        result.undoCommands.add(removeViewUndoCommand);
      }

      if (surfaceView.getClass().getName().equals(Strings.AIR_WINDOW_SURFACE_VIEW)) {
        BitmapSurfaceHolder bitmapSurfaceHolder = patchAirWindowSurfaceView(surfaceView, screenCaptureListener);
        if (bitmapSurfaceHolder != null) {
          ViewGroup mainParent = (ViewGroup) surfaceView.getParent();
          int currentIndex = ViewUtils.findViewIndex(surfaceView);

          SurfaceHolderWrapperView surfaceHolderWrapperView = new SurfaceHolderWrapperView(surfaceView.getContext());
          surfaceHolderWrapperView.setSurfaceHolder(bitmapSurfaceHolder);
          surfaceHolderWrapperView.layout(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom());

          mainParent.addView(surfaceHolderWrapperView, currentIndex + 1);
          surfaceHolderWrapperView.invalidate();

          RemoveViewUndoCommand commandAddView = new RemoveViewUndoCommand(surfaceHolderWrapperView);
          result.undoCommands.add(commandAddView);
        }
      }

    }

    // TextureView exists only from API 14.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      List<TextureView> textureViews = ViewUtils.filter(screen, TextureView.class);
      for (TextureView textureView : textureViews) {
        if (hiddenViews.isHidden(textureView)) {
          continue;
        }

        ViewGroup parent = (ViewGroup) textureView.getParent();

        int listPosition = ViewUtils.findViewIndex(textureView);

        TextureViewWrapper textureViewWrapper = new TextureViewWrapper(textureView.getContext());
        textureViewWrapper.setTextureView(textureView);
        textureViewWrapper.layout(textureView.getLeft(), textureView.getTop(), textureView.getRight(), textureView.getBottom());

        parent.addView(textureViewWrapper, listPosition + 1);

        textureViewWrapper.invalidate();

        RemoveViewUndoCommand removeViewUndoCommand = new RemoveViewUndoCommand(textureViewWrapper);
        result.undoCommands.add(removeViewUndoCommand);
      }
    }

    List<WebView> webViews = ViewUtils.filter(screen, WebView.class);
    for (WebView webView : webViews) {
      if (hiddenViews.isHidden(webView)) {
        continue;
      }

      ViewGroup parent = (ViewGroup) webView.getParent();

      int listPosition = ViewUtils.findViewIndex(webView);

      WebViewWrapper webViewWrapper = new WebViewWrapper(webView.getContext());
      webViewWrapper.setWebView(webView);
      // Copies the scroll offset so the wrapper shows the same part of the page; setScrollX and
      // setScrollY need API 14.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        webViewWrapper.setScrollX(webView.getScrollX());
        webViewWrapper.setScrollY(webView.getScrollY());
      }
      webViewWrapper.layout(webView.getLeft(), webView.getTop(), webView.getRight(), webView.getBottom());

      parent.addView(webViewWrapper, listPosition + 1);

      webViewWrapper.invalidate();

      RemoveViewUndoCommand removeViewUndoCommand = new RemoveViewUndoCommand(webViewWrapper);
      result.undoCommands.add(removeViewUndoCommand);
    }

    if (invalidateAppBar) {
      List<View> linearLayouts = ViewUtils.filter(screen, LinearLayout.class);
      for (View v : linearLayouts) {
        if (v.getClass().getName().compareTo("android.support.design.widget.AppBarLayout") == 0) {
          // switch to a hardware layer and back to refresh the view's layer
          int layerType = v.getLayerType();
          v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
          v.setLayerType(layerType, null);
        }
      }
    }

    // Without hideAllUserInput only password-type TextViews are masked; with it, the block below
    // masks every EditText regardless of type.
    if (!hideAllUserInput) {
      List<TextView> passwordFields = ViewUtils.filter(screen, TextView.class);
      for (TextView textView : passwordFields) {
        int inputType = textView.getInputType();
        // A class and its password variation bits must be set. 0x81 matches, 0xe1 (web password)
        // also matches because 0xe0 contains 0x80, and so does 0x12 (number password).
        if ((inputType & INPUT_TYPE_TEXT_PASSWORD) == INPUT_TYPE_TEXT_PASSWORD
            || (inputType & INPUT_TYPE_NUMBER_PASSWORD) == INPUT_TYPE_NUMBER_PASSWORD) {
          // Invisible fields are skipped; the undo command captures the colour before it changes.
          if (textView.getVisibility() == View.VISIBLE) {
            UndoTextColorCommand undoTextColorCommand = new UndoTextColorCommand(textView);
            textView.setTextColor(TRANSPARENT);
            result.undoCommands.add(undoTextColorCommand);
          }
        }
      }
    }

    if (hideAllUserInput) {
      List<EditText> allEditTexts = ViewUtils.filter(screen, EditText.class);
      for (EditText editText : allEditTexts) {
        if (editText.getVisibility() == View.VISIBLE) {
          UndoTextColorCommand undoTextColorCommand = new UndoTextColorCommand(editText);
          editText.setTextColor(TRANSPARENT);
          result.undoCommands.add(undoTextColorCommand);
        }
      }
    }

    // invalidateSelf() asks each background drawable to redraw before the capture.
    if (invalidateViewGroups) {
      List<ViewGroup> viewGroups = ViewUtils.filter(screen, ViewGroup.class);
      for (ViewGroup vg : viewGroups) {
        Drawable bg = vg.getBackground();
        if (bg != null) {
          bg.invalidateSelf();
        }
      }
    }

    // Only views whose class name starts with this package prefix are invalidated.
    if (invalidateNativescript) {
      List<View> views = ViewUtils.filter(screen, View.class);
      for (View view : views) {
        String className = view.getClass().getName();
        if (className.startsWith("org.nativescript.widgets.")) {
          view.invalidate();
        }
      }
    }

    // Views matched by id inside the root keep their place in the layout but draw nothing; their
    // alpha is restored after drawing.
    for (int id : hiddenViews.getIds()) {
      List<View> viewsToHide = ViewUtils.findById(screen, id);
      for (View viewToHide : viewsToHide) {
        UndoAlphaCommand undoAlphaCommand = new UndoAlphaCommand(viewToHide);
        viewToHide.setAlpha(0.0f);
        result.undoCommands.add(undoAlphaCommand);
      }
    }

    return result;
  }

  /**
   * These setters take effect at the next prepareDrawState() or takeScreenshot() call that reads
   * the flag.
   */
  public void setHideAllUserInput(boolean hideAllUserInput) {
    this.hideAllUserInput = hideAllUserInput;
  }

  public void setInvalidateViewGroups(boolean invalidateViewGroups) {
    this.invalidateViewGroups = invalidateViewGroups;
  }

  public void setInvalidateNativescript(boolean invalidateNativescript) {
    this.invalidateNativescript = invalidateNativescript;
  }

  public void setInvalidateAppBar(boolean invalidateAppBar) {
    this.invalidateAppBar = invalidateAppBar;
  }

  public void setRecordTextOnScreen(boolean recordTextOnScreen) {
    this.recordTextOnScreen = recordTextOnScreen;
  }

  public void setRecordViewTree(boolean recordViewTree) {
    this.recordViewTree = recordViewTree;
  }

  /**
   * Returns zero for an empty list, which makes takeScreenshot() report nulls; the bitmap is sized
   * to the largest root, not to the span of their screen positions.
   */
  private static int findBiggestHeight(List<View> views) {
    int result = 0;
    for (View view : views) {
      if (result < view.getHeight()) {
        result = view.getHeight();
      }
    }
    return result;
  }

  private static int findBiggestWidth(List<View> views) {
    int result = 0;
    for (View view : views) {
      if (result < view.getWidth()) {
        result = view.getWidth();
      }
    }
    return result;
  }

  private static List<View> orderAndFilterViews(View[] views) {
    // Works on a copy so the caller's array keeps its order.
    View[] orderedViews = Arrays.copyOf(views, views.length);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Sorts by ascending Z so raised roots are drawn last; Arrays.sort on objects is stable, so
      // roots with equal Z keep their input order.
      Arrays.sort(orderedViews, new Comparator<View>() {
        @Override
        public int compare(View lhs, View rhs) {
          return Float.compare(lhs.getZ(), rhs.getZ());
        }
      });
    }

    List<View> result = new ArrayList<View>();
    for (View view : orderedViews) {
      // isShown() drops roots that are not visible themselves or have a hidden ancestor.
      if (view.isShown()) {
        result.add(view);
      }
    }

    return result;
  }

}
