/*
 * Shows a step-by-step overlay tutorial over the activity using ShowcaseView. start() hides the
 * action bar's home and title, then advance() walks the steps array. showStep() builds the overlay
 * once and afterward retargets it to each step's view. Touches inside the highlighted circle are
 * passed on, so tapping a highlighted button both clicks it and moves on. dismiss() restores the
 * action bar, removes the overlay, clicks the paint button and reports to the DismissListener.
 */
package com.prilalio.painttester;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class TutorialController implements OnShowcaseEventListener {

    private final Activity activity;
    /**
     * When false, the welcome step at index 0 is never shown.
     */
    private final boolean startAtZero;
    /**
     * When false, the final step in the array is left out, and the step before it becomes the last
     * one.
     */
    private final boolean includeLastStep;
    final DismissListener dismissListener;
    private ShowcaseView showcaseView;
    private final TextPaint titlePaint;
    private final TextPaint textPaint;

    /**
     * Action bar display options saved by start() and written back by dismiss(). It stays 0 if
     * start() never ran.
     */
    int savedActionBarOptions = 0;
    /**
     * Index of the step on screen. It starts at -1, or at 0 when the constructor pre-advances
     * because startAtZero is false, so the first advance() lands on step 1.
     */
    int currentStep = -1;
    /**
     * The array order is the tutorial order. Only the last entry takes its title from a string
     * resource. A null description is shown as empty text, and a target id of 0 means no view is
     * highlighted.
     */
    final TutorialStep[] steps = new TutorialStep[] {
            new TutorialStep(0, "Welcome to Paint Tester", "Press Next to begin a brief tutorial", Layout.Alignment.ALIGN_CENTER),
            new TutorialStep(R.id.action_new, "Open a Photo", "Take a photo or load one from your gallery", Layout.Alignment.ALIGN_CENTER),
            new TutorialStep(R.id.button_paintcolor, "Choose a Paint Color", "Tap the Paint button", Layout.Alignment.ALIGN_CENTER),
            new TutorialStep(R.id.button_paint, "Fill Painter", "Tap the paint bucket", Layout.Alignment.ALIGN_CENTER),
            new TutorialStep(R.id.photo_view, "Start Painting", "Tap a wall to fill with paint", Layout.Alignment.ALIGN_NORMAL),
            new TutorialStep(R.id.seekbar_fill_area, "Adjust Fill Area", "Slide to resize the painted area", Layout.Alignment.ALIGN_CENTER),
            new TutorialStep(R.id.seekbar_brightness, "Adjust Brightness", "Slide to correct for lighting conditions", Layout.Alignment.ALIGN_CENTER),
            new TutorialStep(R.id.button_tape, "Painter's Tape", "Draw edges to fine tune fill area", Layout.Alignment.ALIGN_CENTER),
            new TutorialStep(R.id.button_brush, "Paint Brush", "Manually paint hard to reach spots", Layout.Alignment.ALIGN_CENTER),
            new TutorialStep(R.id.button_eraser, "Eraser", "Clean up any excess paint", Layout.Alignment.ALIGN_CENTER),
            new TutorialStep(R.id.button_undo, "Undo", null, Layout.Alignment.ALIGN_CENTER),
            new TutorialStep(R.id.action_save, "Save Photo", "Save the painted photo to your gallery", Layout.Alignment.ALIGN_CENTER),
            new TutorialStep(R.id.action_share, "Share", "Share with friends", Layout.Alignment.ALIGN_NORMAL),
            new TutorialStep(R.id.action_shop, R.string.action_shop, "Match your paint colors and add them to your shopping cart at store.example", Layout.Alignment.ALIGN_CENTER)
    };

    public TutorialController(Activity activity, boolean startAtZero, boolean includeLastStep, DismissListener listener) {
        this.activity = activity;
        this.startAtZero = startAtZero;
        this.includeLastStep = includeLastStep;
        this.dismissListener = listener;

        if (!startAtZero) {
            currentStep++;
        }
        final Resources res = activity.getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();
        // The text shadow radius is 5dp capped at 25 pixels. At density 3.0 that gives 15px; at
        // density 6.0 the 30px result is clamped to 25.
        final float shadow = Math.min(25, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics));
        titlePaint = new TextPaint();
        titlePaint.setAntiAlias(true);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        titlePaint.setTextSize(res.getDimension(R.dimen.demo_title_size));
        titlePaint.setShadowLayer(shadow, 1, 1, Color.BLACK);
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        textPaint.setTextSize(res.getDimension(R.dimen.demo_text_size));
        textPaint.setShadowLayer(shadow, 1, 1, Color.BLACK);
    }

    /**
     * Created along with the ShowcaseView and kept so that showStep can set the highlight radius
     * for each step and the touch handler can read it back.
     */
    ResizableShowcaseDrawer drawer;

    /**
     * The first call builds the ShowcaseView with touch blocking, the Next handler, this listener
     * and the close button. Later calls only move the showcase and replace its title and text. A
     * target id of 0, or an id that finds no view, gives Target.NONE.
     */
    private void showStep(int targetId, final String title, final String details, final Layout.Alignment alignment, boolean showButton, boolean animate) {
        final Target target;
        if (targetId == 0 || activity.findViewById(targetId) == null) {
            target = Target.NONE;
        } else {
            target = new ViewTarget(targetId, activity);
        }
        if (showcaseView != null) {
            showcaseView.setShowcase(target, animate);
            showcaseView.setContentTitle(title);
            showcaseView.setContentText(details == null ? "" : details);
        } else {
            drawer = new ResizableShowcaseDrawer(activity.getResources(), activity.getTheme());
            showcaseView = new ShowcaseView.Builder(activity)
                    .setShowcaseDrawer(drawer)
                    .blockAllTouches()
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            advance();
                        }
                    })
                    .setTarget(target)
                    .useDecorViewAsParent()
                    .setContentTextPaint(textPaint)
                    .setContentText(details == null ? "" : details)
                    .setContentTitlePaint(titlePaint)
                    .setContentTitle(title)
                    .build();
            showcaseView.setOnShowcaseEventListener(this);
            showcaseView.setBlocksTouches(true);

            // position the Next button
            final Resources res = activity.getResources();
            final DisplayMetrics metrics = res.getDisplayMetrics();
            // dp values are converted to pixels and rounded to the nearest pixel with +0.5. The
            // Next button sits at the top right, 150dp down and 10dp in from the right edge.
            int x = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, metrics) + 0.5);
            int y = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, metrics) + 0.5);
            int p2 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics) + 0.5);
            int p4 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 182, metrics) + 0.5);
            RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeButtonParams.setMargins(x, y, p2, p4);
            showcaseView.setButtonPosition(closeButtonParams);

            // Add a close button
            ImageButton button = createCloseButton();
            showcaseView.addView(button);
        }


        showcaseView.setDetailTextAlignment(Layout.Alignment.ALIGN_NORMAL);
        showcaseView.setTitleTextAlignment(Layout.Alignment.ALIGN_NORMAL);


        final Resources res = activity.getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();


        // Screen width in dp: at 600dp or more, for example 1200px at density 2.0, the text is
        // centred.
        float w = metrics.widthPixels / metrics.density;
        showcaseView.setShouldCentreText(w >= 600);
        if (showButton) {
            showcaseView.showButton();

            // The last index is steps.length - 1 when the final step is included, and one less
            // otherwise. The button reads Done on that step and Next before it.
            int last = steps.length - (includeLastStep ? 0 : 1) - 1;
            boolean hasNextStep = currentStep < last;
            showcaseView.setButtonText(hasNextStep ? "Next" : "Done");
        } else {
            showcaseView.hideButton();
        }

        // If the target is missing or not visible, advance() is called again, which can recurse
        // through several steps until a visible one is found or the tutorial is dismissed.
        if (targetId != 0) {
            final View view = activity.findViewById(targetId);
            if (view == null || view.getVisibility() != View.VISIBLE) {
                advance();
                return;
            }
            // The circle's diameter is the larger of twice the short side and the long side,
            // capped at 75% of the window's short side. Example: a 100x40 view in a 1080x1920
            // window gives max(80, 100) = 100, under the cap of 810, so the radius is 50.
            final int viewMin = Math.min(view.getWidth(), view.getHeight());
            final int viewMax = Math.max(view.getWidth(), view.getHeight());
            int decorMin = Math.min(activity.getWindow().getDecorView().getWidth(), activity.getWindow().getDecorView().getHeight());
            // for safety, nothing should ever exceed 75% width or height of the window
            decorMin = (int) (0.75 * decorMin);
            final int minSize = Math.min(decorMin, Math.max(viewMin * 2, viewMax));
            drawer.setShowcaseRadius(minSize / 2, animate);
        }
    }

    /**
     * Past the last allowed index, the tutorial is dismissed as completed, not cancelled.
     * Animation is off only for the first step shown, because the overlay is being created then.
     * Titles held as resource ids are resolved here.
     */
    private void advance() {
        currentStep++;
        final int first = startAtZero ? 0 : 1;
        final int last = steps.length - (includeLastStep ? 0 : 1) - 1;
        if (currentStep > last) {
            dismiss(false);
        } else {
            final boolean animate = currentStep > first;
            final TutorialStep step = steps[currentStep];
            String title = step.title;
            if (title == null) {
                title = activity.getResources().getString(step.titleResId);
            }
            showStep(step.targetId, title, step.description, step.alignment, true, animate);
        }
    }


    /**
     * Builds the top-left close button. Its top margin is the platform status bar height when that
     * resource exists, otherwise 27dp, plus half of any action bar height above 48dp. Example at
     * density 2.0: a 112px action bar against the 96px default adds 8px.
     */
    private ImageButton createCloseButton() {
        final ImageButton close = new ImageButton(activity);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setId(android.R.id.closeButton);
        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        final Resources res = activity.getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();
        final int p2 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics) + 0.5);
        int p4 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, metrics) + 0.5);

        // Get status bar height
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId != 0) {
            p4 = (int) (res.getDimension(resourceId) + 0.5);
        }
        // add half of the ActionBar height beyond 48dp
        if (activity.getActionBar() != null) {
            final int ht = activity.getActionBar().getHeight();
            if (ht > 0) {
                int defaultHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, metrics) + 0.5);
                int diff = (ht - defaultHeight) / 2;
                if (diff > 0) {
                    p4 += diff;
                }
            }
        }
        closeButtonParams.setMargins(p2, p4, 0, 0);
        close.setLayoutParams(closeButtonParams);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int last = steps.length - (includeLastStep ? 0 : 1) - 1;
                // Closing before the last step reports cancelled; closing on the last step reports
                // completion.
                dismiss(currentStep < last);
            }
        });
        return close;
    }


    /**
     * Must be called to begin the tutorial. It saves the display options that dismiss() restores,
     * then shows the first step through advance().
     */
    public void start() {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            savedActionBarOptions = actionBar.getDisplayOptions();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        advance();
    }

    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent event) {
        // Hit test against the drawer's blocked radius around the showcase centre. Touches outside
        // the circle are swallowed.
        final float cx = showcaseView.getShowcaseX();
        final float cy = showcaseView.getShowcaseY();
        final float radius = drawer.getBlockedRadius();

        final float x = event.getX();
        final float y = event.getY();
        float dx = x - cx;
        float dy = y - cy;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        if (distance > radius) {
            Log.d("Demo", "touch blocked");
            return;
        }

        final View view = activity.findViewById(steps[currentStep].targetId);
        if (view == null) {
            return;
        }

        // Buttons, image buttons and action bar menu items get one performClick when the finger
        // lifts, and then the tutorial advances. Other views receive the event itself.
        if (view instanceof Button || view instanceof ImageButton || view.getClass().toString().equals("class com.android.internal.view.menu.ActionMenuItemView")) {
            // buttons and action bar items get a click on release
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                activity.findViewById(steps[currentStep].targetId).performClick();
                advance();
            }
        } else {
            // The offset from the showcase centre becomes an offset from the view's centre. For
            // example, a touch 10px right of centre on a 200px-wide view arrives at x = 110.
            event.setLocation(dx + view.getWidth() / 2, dy + view.getHeight() / 2);
            view.dispatchTouchEvent(event);
        }
    }

    @Override
    public void onShowcaseViewHide(ShowcaseView view) {

    }

    @Override
    public void onShowcaseViewDidHide(ShowcaseView view) {

    }

    @Override
    public void onShowcaseViewShow(ShowcaseView view) {

    }

    /**
     * Clearing showcaseView means a later showStep would build a new overlay.
     */
    public void dismiss(boolean isCancelled) {
        // Restore the ActionBar options
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(savedActionBarOptions);
        }

        if (showcaseView != null) {
            showcaseView.hide();
            ((ViewGroup) showcaseView.getParent()).removeView(showcaseView);
            showcaseView = null;
        }

        // Requires a view with id R.id.button_paint in the activity. findViewById returning null
        // here would throw.
        activity.findViewById(R.id.button_paint).performClick();

        if (dismissListener != null) {
            dismissListener.onTutorialFinished(isCancelled);
        }
    }

    /**
     * Receives true when the user closed the tutorial early, and false when it ran past its last
     * step.
     */
    interface DismissListener {
        void onTutorialFinished(boolean isCancelled);
    }

    /**
     * One tutorial entry. Each constructor sets only one of title and titleResId, and advance()
     * uses titleResId only when title is null.
     */
    class TutorialStep {
        final int targetId;
        int titleResId;
        String title;
        final String description;
        final boolean enabled;
        final Layout.Alignment alignment;

        TutorialStep(int targetId, int titleResId, String description, Layout.Alignment align) {
            this.targetId = targetId;
            this.titleResId = titleResId;
            this.description = description;
            this.enabled = true;
            this.alignment = align;
        }

        TutorialStep(int targetId, String title, String description, Layout.Alignment align) {
            this.targetId = targetId;
            this.title = title;
            this.description = description;
            this.enabled = true;
            this.alignment = align;
        }
    }
}
