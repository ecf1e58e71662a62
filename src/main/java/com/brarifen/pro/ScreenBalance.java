/*
 * Shrinks, shifts and insets the dashboard within the full screen, then nudges the gauge, card
 * cluster, single cards, player bar, vehicle, dock and header inside that area. Settings live in
 * Plan objects. Each Plan is stored as one comma-separated string under a key built from a screen
 * shape (0 auto, 1 wide, 2 tall) and a mode, and older per-field preferences are the last
 * fallback. Viewport wraps the live dashboard, resolves the Plan on every measure and lays the
 * dashboard into the resulting rectangle. The static adjust and query methods then read that Plan
 * back through the dashboard's parent. Editor stages changes in a draft map and writes preferences
 * only on Save, while Preview renders the dashboard with the draft by setting two thread-locals
 * around a snapshot.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntConsumer;

/** Fits the dashboard into an adjustable area and tunes the placement of its elements. */
public final class ScreenBalance {
	/**
	 * Prefixes every preference key and most editor content descriptions and choice keys, which is
	 * how Viewport recognises its own settings when preferences change.
	 */
	private static final String PREFIX = "screen_balance_";
	private static final String ALL = "all";
	/**
	 * Order matches Plan.edges and the indexes area reads: 0 top, 1 bottom, 2 right, 3 left; the
	 * editor's edge sliders write in this same order.
	 */
	private static final String[] EDGES = {"top", "bottom", "right", "left"};
	/**
	 * Rows of Plan.elements follow this order, and read builds legacy preference names from these
	 * words.
	 */
	private static final String[] ELEMENTS = {"gauge", "cards", "player"};
	/**
	 * Columns of each Plan.elements row: 0 size percent, 1 horizontal offset, 2 vertical offset,
	 * the offsets used within -100..100.
	 */
	private static final String[] AXES = {"scale", "x", "y"};
	/**
	 * Holds the editor's draft only while Preview.capture renders a snapshot; plan checks it
	 * before the dashboard's Viewport, so the snapshot follows the draft while the live dashboard
	 * keeps its saved plan.
	 */
	private static final ThreadLocal<Plan> PREVIEW = new ThreadLocal<>();
	/**
	 * Overrides shape during a capture with the aspect of the simulated screen.
	 */
	private static final ThreadLocal<Integer> PREVIEW_ASPECT = new ThreadLocal<>();
	/**
	 * Returned whenever no manual plan applies and shared by every caller; the shown readers only
	 * read from it.
	 */
	private static final Plan DEFAULT = new Plan();

	private ScreenBalance() {
	}

	/**
	 * Adds one settings row that opens the balance editor when tapped.
	 */
	static void add(Activity activity, LinearLayout page) {
		UnifiedSettings.action(activity, page, "screen_balance_open",
			tr(activity, "موازنة الشاشة", "Screen balance"),
			"frames", tr(activity, "ضبط", "Adjust"), () -> show(activity));
	}

	/**
	 * Narrows the dock by dockPadding on both sides and leaves its vertical extent as crafted.
	 */
	public static void adjustDock(View dashboard, RectF craftedDock) {
		craftedDock.inset(dockPadding(dashboard), 0f);
	}

	/**
	 * Writes the gauge rectangle fitted by element index 0 into the caller's object.
	 */
	public static void adjustGauge(View dashboard, RectF craftedGauge) {
		craftedGauge.set(element(dashboard, 0, craftedGauge));
	}

	/**
	 * Moves the crafted vehicle rectangle without resizing it: width and height stay, the center
	 * shifts horizontally and the bottom edge vertically.
	 */
	public static void adjustVehicle(View dashboard, RectF craftedVehicle) {
		if (!movesVehicle(dashboard)) return;
		Plan plan = plan(dashboard);
		// A full offset of 100 moves the vehicle by width/4.4 or height/5.5; a 440 px wide vehicle
		// with car[1] = 100 moves 100 px right, and -100 moves it the same distance left.
		float x = craftedVehicle.width() * clamp(plan.car[1], -100, 100) / 440f;
		float y = craftedVehicle.height() * clamp(plan.car[2], -100, 100) / 550f;
		float centerX = craftedVehicle.centerX() + x;
		float bottom = craftedVehicle.bottom + y;
		float half = craftedVehicle.width() / 2f;
		craftedVehicle.set(centerX - half, bottom - craftedVehicle.height(),
			centerX + half, bottom);
	}

	/**
	 * Resolves the plan the live dashboard would use for this size and the current mode, from
	 * stored preferences only, then computes its rectangle.
	 */
	public static Rect area(Context context, int width, int height) {
		Plan plan = lookup(context, aspect(width, height), mode(context), null);
		return area(context, plan, width, height);
	}

	/**
	 * Non-manual plans get the whole screen. Otherwise size is a percentage of the screen (width
	 * 70..100, height 60..100), never below the fixed minimum, or below the screen itself when
	 * that is smaller.
	 */
	static Rect area(Context context, Plan plan, int width, int height) {
		if (!plan.manual) return new Rect(0, 0, width, height);
		int minimumWidth = Math.min(width, CarUi.dp(context, 300f));
		int minimumHeight = Math.min(height, CarUi.dp(context, 280f));
		int areaWidth = Math.max(minimumWidth,
			Math.round(width * clamp(plan.width, 70, 100) / 100f));
		int areaHeight = Math.max(minimumHeight,
			Math.round(height * clamp(plan.height, 60, 100) / 100f));
		// A nonzero offset cannot move an area that fills the screen, so such an area shrinks to
		// 94%: width 1000, plan.width 100 and x 100 give 940 wide with left at 60.
		if (plan.x != 0 && areaWidth == width)
			areaWidth = Math.max(minimumWidth, Math.round(width * .94f));
		if (plan.y != 0 && areaHeight == height)
			areaHeight = Math.max(minimumHeight, Math.round(height * .94f));
		// Offset -100 puts the area against the near edge, 0 centers it, 100 pushes it to the far
		// edge; width 1000, area 800 and x 50 give left = 200 * 150 / 200 = 150.
		int left = Math.round((width - areaWidth) * (clamp(plan.x, -100, 100) + 100) / 200f);
		int top = Math.round((height - areaHeight) * (clamp(plan.y, -100, 100) + 100) / 200f);
		// Each margin is clamped to 0..48, converted with CarUi.dp, and capped at half the slack
		// between the area and its minimum, so two opposite margins never shrink the area below
		// that minimum.
		int leftInset = inset(context, plan.edges[3], (areaWidth - minimumWidth) / 2);
		int right = inset(context, plan.edges[2], (areaWidth - minimumWidth) / 2);
		int topInset = inset(context, plan.edges[0], (areaHeight - minimumHeight) / 2);
		int bottom = inset(context, plan.edges[1], (areaHeight - minimumHeight) / 2);
		return new Rect(left + leftInset, top + topInset, left + areaWidth - right,
			top + areaHeight - bottom);
	}

	/**
	 * Returns 2 (tall) when height exceeds width, 1 (wide) when width is at least 2.35 times
	 * height, otherwise 0. 1920x720 is wide because 720 * 2.35 = 1692; 1280x720 gives 0, as does a
	 * zero height.
	 */
	private static int aspect(int width, int height) {
		if (height > width) return 2;
		return height > 0 && width >= height * 2.35f ? 1 : 0;
	}

	/**
	 * Replaces the dashboard with a Viewport holding it, at the same child index and with the same
	 * layout params. Nothing happens without a ViewGroup parent or when already wrapped, so repeat
	 * calls never nest viewports.
	 */
	public static void attach(Activity activity, View dashboard) {
		if (!(dashboard.getParent() instanceof ViewGroup) ||
			dashboard.getParent() instanceof Viewport) return;
		ViewGroup parent = (ViewGroup) dashboard.getParent();
		int index = parent.indexOfChild(dashboard);
		ViewGroup.LayoutParams params = dashboard.getLayoutParams();
		// The dashboard must leave its parent before Viewport can add it, since a view has only
		// one parent.
		parent.removeView(dashboard);
		parent.addView(new Viewport(activity, dashboard), index, params);
	}

	/**
	 * Fits one card inside the cluster rectangle from element index 1, using the card's size for
	 * both width and height plus its two offsets; cards never shrink below 60%.
	 */
	static RectF card(View dashboard, int index, RectF craftedCard) {
		RectF clusters = element(dashboard, 1, craftedCard);
		Plan plan = plan(dashboard);
		int[] values = plan.cards[index];
		return fit(clusters, values[0], values[0], values[1], values[2], 60);
	}

	/**
	 * Null means no card layout override; a layout is returned only when a placement is saved, the
	 * active plan changes a card, or TpmsDashboard.showing reports true for 0.
	 */
	static CardPlacement.Layout cardLayout(View dashboard) {
		Context context = dashboard.getContext();
		return CardPlacement.saved(context) == null && !plan(dashboard).editsCards() &&
			!TpmsDashboard.showing(context, 0)
			? null : CardPlacement.current(context);
	}

	/**
	 * Visibility is the fourth value of a card row, 0 hidden and anything else shown; the editor
	 * writes 0 or 1.
	 */
	static boolean cardVisible(View dashboard, int index) {
		return plan(dashboard).cards[index][3] != 0;
	}

	/**
	 * Returns minimum for smaller values and maximum for larger ones; callers always pass minimum
	 * <= maximum.
	 */
	static int clamp(int value, int minimum, int maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	/**
	 * Background zoom percent, held within 100..130.
	 */
	static int crop(View dashboard) {
		return clamp(plan(dashboard).crop, 100, 130);
	}

	/**
	 * Converts dockGap into a per-side inset: 100 gives none, and the minimum 85 gives width * 15
	 * / 220, so a 1100 px dashboard loses 75 px on each side.
	 */
	public static float dockPadding(View dashboard) {
		return dashboard.getWidth() *
			(100 - clamp(plan(dashboard).dockGap, 85, 100)) / 220f;
	}

	/**
	 * Fits element 0 (gauge), 1 (card cluster) or 2 (player bar) into rect. A nonzero custom gauge
	 * size from AppearanceProfile replaces the gauge's width and height; the player takes its
	 * height from playerHeight instead of its row.
	 */
	static RectF element(View dashboard, int index, RectF rect) {
		int customScale = index == 0 ? AppearanceProfile.gaugeSize(dashboard) : 0;
		Plan plan = plan(dashboard);
		int[] values = plan.elements[index];
		int scale = index == 2 ? plan.playerHeight : values[0];
		if (index == 0 && customScale != 0) scale = customScale;
		int y = values[2];
		// Road alignment lowers the gauge: height is capped at 92% and the vertical offset gains
		// 65, so a default gauge becomes 92% tall with its top at 8% * 165 / 200 = 6.6% of the
		// rect's height.
		if (index == 0 && plan.alignment != 0) {
			scale = Math.min(scale, 92);
			y = clamp(y + 65, -100, 100);
		}
		// Player dimensions bottom out at 65%, the other elements at 60%.
		return fit(rect, index == 0 && customScale != 0 ? customScale :
			values[0], scale, values[1], y, index == 2 ? 65 : 60);
	}

	/**
	 * Takes width percent, height percent, horizontal and vertical offset. An empty or unchanged
	 * source is returned as the same object. Each dimension is clamped to minimum..100 and capped
	 * at 92% when its offset is nonzero, so the offset has room; spare space is split by (offset +
	 * 100) / 200. A 1000-wide source at 80% with offset 0 spans 100..900.
	 */
	private static RectF fit(RectF source, int scale, int y, int x,
	int position, int minimum) {
		if (source.isEmpty() || scale == 100 && y == 100 &&
			x == 0 && position == 0) return source;
		float width = Math.min(clamp(scale, minimum, 100), x == 0 ? 100 : 92) / 100f;
		float height = Math.min(clamp(y, minimum, 100), position == 0 ? 100 : 92) / 100f;
		float left = source.left +
			source.width() * (1f - width) * (clamp(x, -100, 100) + 100) / 200f;
		float top = source.top +
			source.height() * (1f - height) * (clamp(position, -100, 100) + 100) / 200f;
		return new RectF(left, top, left + source.width() * width,
			top + source.height() * height);
	}

	/**
	 * Header button spacing percent, 65..140; like the other getters it reads the plan resolved
	 * for this dashboard.
	 */
	static int headerGap(View dashboard) {
		return clamp(plan(dashboard).headerGap, 65, 140);
	}

	/**
	 * Stored header size clamped to 85..120, then scaled by the appearance icon scale and rounded.
	 */
	static int headerSize(View dashboard) {
		float tune = AppearanceProfile.iconScale(dashboard.getContext());
		return Math.round(clamp(plan(dashboard).headerSize, 85, 120) * tune);
	}

	static int horizon(View dashboard) {
		return clamp(plan(dashboard).horizon, -100, 100);
	}

	/**
	 * Clamps the margin to 0..48 before CarUi.dp, then limits the pixel result to maximum.
	 */
	private static int inset(Context context, int value, int maximum) {
		return Math.min(CarUi.dp(context, clamp(value, 0, 48)), maximum);
	}

	/**
	 * The editor's draft map uses the same keys, so staged entries shadow exactly the preferences
	 * they will replace.
	 */
	private static String key(int shape, String mode) {
		return PREFIX + "profile_" + shape + "_" + mode;
	}

	/**
	 * Searches from most to least specific: this shape and mode, this shape for all modes, auto
	 * shape for the mode, auto for all, then the legacy fields. With staged drafts, a non-null
	 * draft wins, and a key staged as null hides its stored value so a pending removal shows in
	 * the preview.
	 */
	private static Plan lookup(Context context, int shape, String mode,
	Map<String, Plan> staged) {
		SharedPreferences preferences = prefs(context);
		// Auto shape has only the two auto keys; when mode is ALL the list repeats keys, which
		// just finds the same result again.
		String[] keys = shape == 0 ?
			new String[]{key(0, mode), key(0, ALL)} :
			new String[]{key(shape, mode), key(shape, ALL),
				key(0, mode), key(0, ALL)};
		for (String key : keys) {
			Plan draft = staged == null ? null : staged.get(key);
			if (draft != null) return draft;
			// decode returns null for a missing or malformed string, so an unreadable profile
			// falls through to the next key.
			Plan loaded = staged != null && staged.containsKey(key) ? null :
				Plan.decode(preferences.getString(key, null));
			if (loaded != null) return loaded;
		}
		// The fallback always builds a new Plan, so lookup never returns null.
		return read(context);
	}

	/**
	 * Strips a prefix of fixed length from the card placement key; the result is the mode only
	 * when the key starts with that prefix, and a shorter key makes substring throw.
	 */
	private static String mode(Context context) {
		return CardPlacement.key(context).substring("card_placement_".length());
	}

	/**
	 * Only the offsets at indexes 1 and 2 count; with both zero adjustVehicle leaves the rect as
	 * crafted.
	 */
	static boolean movesVehicle(View dashboard) {
		int[] values = plan(dashboard).car;
		return values[1] != 0 || values[2] != 0;
	}

	/**
	 * Precedence: a capture's draft, then the Plan the wrapping Viewport resolved at its last
	 * measure, then DEFAULT. A non-manual plan becomes DEFAULT in every case, so all adjustments
	 * stay neutral until something is edited.
	 */
	private static Plan plan(View dashboard) {
		Plan preview = PREVIEW.get();
		if (preview != null) return preview.manual ? preview : DEFAULT;
		if (dashboard.getParent() instanceof Viewport) {
			Plan current = ((Viewport) dashboard.getParent()).active;
			return current.manual ? current : DEFAULT;
		}
		return DEFAULT;
	}

	/**
	 * Profiles, legacy fields and the hide-bars flag share this one private file, which Viewport
	 * listens to.
	 */
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
	}

	/**
	 * Builds a Plan from older per-field preferences, with 100 as the default size and 0 for
	 * offsets and margins; fields without a legacy key keep Plan's defaults.
	 */
	private static Plan read(Context context) {
		SharedPreferences preferences = prefs(context);
		Plan plan = new Plan();
		plan.manual = preferences.getBoolean(PREFIX + "manual", false);
		// Legacy shape is clamped to the known values 0..2.
		plan.shape = clamp(preferences.getInt(PREFIX + "shape", 0), 0, 2);
		plan.width = preferences.getInt(PREFIX + "width", 100);
		plan.height = preferences.getInt(PREFIX + "height", 100);
		plan.x = preferences.getInt(PREFIX + "x", 0);
		plan.y = preferences.getInt(PREFIX + "y", 0);
		for (int i = 0; i < EDGES.length; i++)
			plan.edges[i] = preferences.getInt(PREFIX + EDGES[i], 0);
		for (int i = 0; i < ELEMENTS.length; i++)
			for (int j = 0; j < AXES.length; j++)
				plan.elements[i][j] = preferences.getInt(PREFIX + ELEMENTS[i] + "_" +
					AXES[j], j == 0 ? 100 : 0);
		// The player's height starts equal to its stored scale.
		plan.playerHeight = plan.elements[2][0];
		return plan;
	}

	/**
	 * Order: the capture's aspect, a nonzero legacy shape, then the aspect of the Viewport's full
	 * size (not the smaller area), otherwise the dashboard's own size. Edited plans always carry
	 * shape 0, so they take the measured path.
	 */
	static int shape(View dashboard) {
		Integer preview = PREVIEW_ASPECT.get();
		if (preview != null) return preview;
		Plan plan = plan(dashboard);
		if (plan.shape != 0) return plan.shape;
		if (dashboard.getParent() instanceof Viewport) {
			Viewport viewport = (Viewport) dashboard.getParent();
			return aspect(viewport.getWidth(), viewport.getHeight());
		}
		return aspect(dashboard.getWidth(), dashboard.getHeight());
	}

	/**
	 * A new Editor per opening means drafts never carry over between dialogs.
	 */
	static void show(Activity activity) {
		new Editor(activity).show();
	}

	private static String tr(Context context, String ar, String en) {
		return CarUi.tr(context, ar, en);
	}

	/** A dashboard that always renders in its balanced design area. */
	private static final class Viewport extends FrameLayout
		implements SharedPreferences.OnSharedPreferenceChangeListener {
		/**
		 * The single child; onLayout positions nothing else.
		 */
		private final View dashboard;
		/**
		 * Plan resolved by the last onMeasure and read by plan() through getParent(); DEFAULT
		 * before the first measure.
		 */
		private Plan active = DEFAULT;
		/**
		 * Area from area() in this view's coordinates, set in onMeasure and used by onLayout.
		 */
		private Rect target = new Rect();

		Viewport(Activity activity, View content) {
			super(activity);
			dashboard = content;
			setContentDescription("dashboard_balanced_viewport");
			// Keeps the dashboard's drawing inside its target rectangle.
			setClipChildren(true);
			addView(content, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			// Fills the whole viewport with a theme colour before the children draw, so the
			// margins around a shrunken dashboard match day or night.
			canvas.drawColor(ThemeProfiles.day(getContext()) ? 0xffeaf3f0 : 0xff041619);
			super.dispatchDraw(canvas);
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			// Registering on attach and unregistering on detach means a removed viewport stops
			// reacting to changes.
			ScreenBalance.prefs(getContext()).registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		protected void onDetachedFromWindow() {
			ScreenBalance.prefs(getContext()).unregisterOnSharedPreferenceChangeListener(this);
			super.onDetachedFromWindow();
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			// Ignores the given bounds and places the dashboard at target, which onMeasure just
			// computed; the space around it stays empty.
			dashboard.layout(target.left, target.top, target.right, target.bottom);
		}

		@Override
		protected void onMeasure(int widthSpec, int heightSpec) {
			// Takes the full size offered regardless of spec mode, resolves the Plan for that size
			// and the current mode, and measures the dashboard exactly to the area. Since the
			// lookup runs on every measure, requestLayout alone picks up new settings.
			int width = MeasureSpec.getSize(widthSpec);
			int height = MeasureSpec.getSize(heightSpec);
			setMeasuredDimension(width, height);
			active = lookup(getContext(), aspect(width, height), mode(getContext()),
				null);
			target = area(getContext(), active, width, height);
			dashboard.measure(
				MeasureSpec.makeMeasureSpec(target.width(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(target.height(), MeasureSpec.EXACTLY));
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
			// A null key is ignored; balance, theme, appearance, style, focus or custom keys
			// trigger a new measure and redraw.
			if (key == null) return;
			if (key.startsWith(PREFIX) || key.contains("theme") ||
				key.equals("appearance") || key.equals("style") ||
				key.startsWith("focus") || key.startsWith("custom")) {
				requestLayout();
				dashboard.invalidate();
			}
		}
	}

	/** Dialog for editing the screen balance plans with a live preview. */
	private static final class Editor {
		private final Activity activity;
		private final Dialog dialog;
		private final LinearLayout controls;
		private LinearLayout tabs;
		private LinearLayout shapeRow;
		private LinearLayout previewOptions;
		private final Preview preview;
		private final String currentMode;
		/**
		 * Staged plans keyed like preferences; a null value marks a profile to delete on Save.
		 * Insertion order is kept, so Save writes entries in the order first staged.
		 */
		private final Map<String, Plan> drafts = new LinkedHashMap<>();
		/**
		 * The plan the controls edit for the current previewShape and scope; it may be the very
		 * object held in drafts.
		 */
		private Plan draft;
		/**
		 * Index 0..3 of the card edited on the Cards tab.
		 */
		private int card;
		/**
		 * Guide lines for Preview: bit 1 a vertical center line, bit 2 a horizontal one, 3 both, 0
		 * none.
		 */
		private int guide;
		/**
		 * 0 area, 1 gauge and road, 2 cards, 3 bars; render throws for any other value.
		 */
		private int tab;
		/**
		 * 0 auto, 1 wide, 2 tall, matching the shape part of profile keys and the screens Preview
		 * simulates.
		 */
		private int previewShape;
		/**
		 * False edits the profile shared by all modes, true the one for currentMode.
		 */
		private boolean currentOnly;
		private boolean shallowLandscape;
		private boolean shortScreen;
		private boolean compactLandscape;
		private boolean showShapeLabel;
		private boolean twoColumns;
		private boolean previewOptionsInControls;
		private boolean edgesOpen;
		private boolean hideBars;
		/**
		 * Set once the switch is touched, so Save writes the hide-bars flag only after a change.
		 */
		private boolean systemBarsChanged;
		private TextView edgeToggle;
		private ScrollView controlsScroll;
		private TextView saveButton;

		Editor(Activity activity) {
			this.activity = activity;
			// Reapplies the system bar state whenever the dialog regains focus.
			dialog = new Dialog(activity) {
				@Override
				public void onWindowFocusChanged(boolean hasFocus) {
					super.onWindowFocusChanged(hasFocus);
					if (hasFocus) SystemBars.applyDialog(activity, this);
				}
			};
			controls = CarUi.column(activity);
			currentMode = mode(activity);
			hideBars = SystemBars.hidden(activity);
			// Starts on auto shape and the shared scope.
			draft = selected();
			preview = new Preview(activity, this);
		}

		/**
		 * In a horizontal row each control gets an equal weighted share and a start margin after
		 * the first; in a column it spans the full width.
		 */
		private void addControl(LinearLayout page, View control) {
			boolean adjacent = page.getOrientation() == LinearLayout.HORIZONTAL;
			LinearLayout.LayoutParams params = adjacent ?
				new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1) :
				new LinearLayout.LayoutParams(-1, -2);
			params.topMargin = dp(5);
			if (adjacent && page.getChildCount() != 0) params.setMarginStart(dp(6));
			page.addView(control, params);
		}

		/**
		 * Compact landscape has no room for the shape row under the preview, so it heads this tab
		 * instead.
		 */
		private void areaControls() {
			if (compactLandscape) {
				controls.addView(label("شكل الشاشة", "Screen shape", 12));
				controls.addView(shapeRow, new LinearLayout.LayoutParams(-1, -2));
			}
			if (!previewOptionsInControls)
				heading("المساحة والموضع", "Size and position");
			// System bar toggle: title and hint on one side, switch on the other.
			LinearLayout barsToggle = CarUi.column(activity);
			barsToggle.setOrientation(LinearLayout.HORIZONTAL);
			barsToggle.setGravity(Gravity.CENTER_VERTICAL);
			barsToggle.setPadding(dp(shallowLandscape ? 7 : 12), dp(8),
				dp(shallowLandscape ? 7 : 12), dp(8));
			barsToggle.setBackground(panelSurface());
			LinearLayout toggleText = CarUi.column(activity);
			toggleText.addView(label("إخفاء شريطي أندرويد",
				"Hide Android system bars", shallowLandscape ? 12 : 16));
			TextView hint = label("شريط الحالة والتنقّل. اسحب من الحافة لإظهارهما مؤقتًا.",
				"Status and navigation bars. Swipe from an edge to show them temporarily.",
				shallowLandscape ? 10 : 12);
			hint.setAlpha(.78f);
			toggleText.addView(hint);
			barsToggle.addView(toggleText,
				new LinearLayout.LayoutParams(0, -2, 1));
			Switch hidden = ServiceSettingsUi.toggle(activity, hideBars,
				"screen_balance_hide_system_bars");
			hidden.setContentDescription(tr(activity,
				"إخفاء شريطي أندرويد", "Hide Android system bars"));
			barsToggle.addView(hidden, new LinearLayout.LayoutParams(
				-2, -2));
			// Only the local flag changes and the preview redraws its simulated bars; nothing is
			// stored until Save.
			hidden.setOnCheckedChangeListener((view, checked) -> {
				hideBars = checked;
				systemBarsChanged = true;
				preview.invalidate();
			});
			// Tapping the text flips the switch, which fires the listener above.
			toggleText.setOnClickListener(view -> hidden.setChecked(!hidden.isChecked()));
			CarUi.add(controls, barsToggle);
			LinearLayout size = pair(group(controls, "حجم الواجهة", "Interface size"));
			// Slider ranges match the clamps used in area, so every value written here is used
			// unchanged.
			slider(size, "width", "العرض", "Width", 70, 100, draft.width,
				value -> draft.width = value);
			slider(size, "height", "الارتفاع", "Height", 60, 100, draft.height,
				value -> draft.height = value);
			LinearLayout position = pair(group(controls, "تحريك الواجهة", "Interface position"));
			slider(position, "overall_x", "أفقيًا", "Horizontal", -100, 100, draft.x,
				value -> draft.x = value);
			slider(position, "overall_y", "عموديًا", "Vertical", -100, 100, draft.y,
				value -> draft.y = value);
			// Edge margin sliders stay collapsed until the toggle opens them.
			edgeToggle = ServiceSettingsUi.button(activity, "",
				"screen_balance_edges", false, () -> {
					// Flipping the flag and rebuilding the tab is what shows or hides the edge
					// sliders.
					edgesOpen = !edgesOpen;
					render();
				});
			// Summarises whether any margin is nonzero and points the arrow by edgesOpen.
			updateEdges();
			controls.addView(edgeToggle);
			// While collapsed the four edge sliders are not built at all.
			if (!edgesOpen) return;
			String[] edgeAr = {"أعلى", "أسفل", "يمين", "يسار"};
			String[] edgeEn = {"Top", "Bottom", "Right", "Left"};
			for (int i = 0; i < EDGES.length; i++) {
				// Copy of i for the lambda, which can capture only effectively final locals.
				int index = i;
				slider(EDGES[i], edgeAr[i], edgeEn[i], 0, 48,
					draft.edges[i], value -> draft.edges[index] = value);
			}
		}

		private void barControls() {
			// Sliders write straight into this row of the draft, not into a copy.
			int[] player = draft.elements[2];
			LinearLayout playerPage = group(controls, "شريط المشغّل", "Player bar");
			LinearLayout playerSize = pair(playerPage);
			slider(playerSize, "player_width", "العرض", "Width", 65, 100,
				player[0], value -> player[0] = value);
			slider(playerSize, "player_height", "الارتفاع", "Height", 65, 100,
				draft.playerHeight, value -> draft.playerHeight = value);
			LinearLayout playerPosition = pair(playerPage);
			slider(playerPosition, "player_x", "الموضع الأفقي", "Horizontal position",
				-100, 100, player[1], value -> player[1] = value);
			slider(playerPosition, "player_y", "الموضع العمودي", "Vertical position",
				-100, 100, player[2], value -> player[2] = value);
			// Dock and top bar groups share one pair, side by side when twoColumns.
			LinearLayout bars = pair(controls);
			LinearLayout dock = group(bars, "الشريط السفلي", "Bottom dock");
			slider(dock, "dock_gap", "تباعد الاختصارات", "Shortcut spacing",
				85, 100, draft.dockGap, value -> draft.dockGap = value);
			LinearLayout header = group(bars, "الشريط العلوي", "Top bar");
			slider(header, "header_gap", "تباعد الأزرار", "Button spacing",
				65, 140, draft.headerGap, value -> draft.headerGap = value);
		}

		/**
		 * Picking a card rebuilds the tab for it; visibility writes 0 for Hide or 1 for Show into
		 * the card row and stages the draft.
		 */
		private void cardControls() {
			Activity c = activity;
			heading("موضع البطاقة", "Card position");
			String[] names = new String[4];
			for (int i = 0; i < names.length; i++) names[i] = CardPlacement.position(c, i);
			choices("card", names, card, index -> {
				card = index;
				render();
			});
			// Shows which item the current placement puts in the selected slot.
			String current = CardPlacement.label(c,
				CardPlacement.current(c).cards[card]);
			controls.addView(UnifiedSettings.text(c,
				current, 16, true));
			int[] values = draft.cards[card];
			choices("card_visibility", new String[]{
				tr(c, "إخفاء", "Hide"), tr(c, "إظهار", "Show")
			}, values[3], value -> {
				values[3] = value;
				edit();
			});
			geometry("card", values, 60, 100);
		}

		/**
		 * Rebuilds controls from the new draft, whose values they show, and asks for a fresh
		 * preview frame.
		 */
		private void changed() {
			render();
			preview.request();
		}

		private void choices(String key, String[] values, int selected, IntConsumer callback) {
			controls.addView(ServiceSettingsUi.choices(activity, PREFIX + key,
				values, selected, callback));
		}

		private int dp(float value) {
			return Math.round(value * activity.getResources().getDisplayMetrics().density);
		}

		/**
		 * Any edit makes the draft manual with shape 0 and stages it under the current shape and
		 * scope, replacing what was staged there, then re-captures the preview. Shape 0 lets the
		 * dashboard derive its aspect from its size.
		 */
		private void edit() {
			draft.manual = true;
			draft.shape = 0;
			drafts.put(key(previewShape, scope()), draft);
			preview.request();
		}

		/**
		 * Moves each option out of the row built by ServiceSettingsUi.choices into a new row where
		 * options share the width equally on one line; their click listeners move with them. Every
		 * child of that row must be a TextView or the cast fails.
		 */
		private LinearLayout fixedChoices(String key, String[] values, int selected,
		IntConsumer callback, int fontSize) {
			LinearLayout source = ServiceSettingsUi.choices(activity, key, values,
				selected, callback);
			LinearLayout shell = new LinearLayout(activity);
			shell.setLayoutDirection(source.getLayoutDirection());
			shell.setBaselineAligned(false);
			shell.setBackground(source.getBackground());
			shell.setPadding(dp(3), compactLandscape ? dp(1) : dp(3),
				dp(3), compactLandscape ? dp(1) : dp(3));
			while (source.getChildCount() > 0) {
				TextView child = (TextView) source.getChildAt(0);
				// Detaching first is required before shell can adopt the view.
				source.removeViewAt(0);
				// Equal-width single-line options whose text shrinks to fit.
				child.setPaddingRelative(dp(2), 0, dp(2), 0);
				child.setSingleLine(true);
				child.setTextSize(fontSize);
				// From API 26 the text auto-sizes from 9 up to fontSize in steps of 1, where unit
				// 2 is TypedValue.COMPLEX_UNIT_SP; older versions in shallow landscape use a fixed
				// 11.
				if (Build.VERSION.SDK_INT >= 26)
					child.setAutoSizeTextTypeUniformWithConfiguration(
						9, fontSize, 1, 2);
				else if (shallowLandscape) child.setTextSize(11);
				shell.addView(child, new LinearLayout.LayoutParams(
					0, touchSize(), 1));
			}
			return shell;
		}

		/**
		 * Covers the gauge's size and offsets, road alignment, car offsets, background zoom and
		 * horizon.
		 */
		private void gaugeControls() {
			Activity c = activity;
			heading("العداد", "Gauge");
			geometry("gauge", draft.elements[0], 60, 100);
			choices("road_alignment", new String[]{
				tr(c, "الموضع الطبيعي", "Natural position"),
				tr(c, "محاذاة أقرب للطريق", "Align closer to road")
			}, draft.alignment, value -> {
				draft.alignment = value;
				edit();
			});
			// Car controls are left out while editing in focus mode.
			if (!"focus".equals(currentMode)) {
				heading("السيارة", "Car");
				position("car", draft.car);
			}
			heading("الطريق", "Road");
			slider("crop", "تقريب الخلفية", "Background zoom", 100, 130,
				draft.crop, value -> draft.crop = value);
			slider("horizon", "ارتفاع الأفق", "Horizon", -100, 100, draft.horizon,
				value -> draft.horizon = value);
		}

		/**
		 * One size slider plus two offset sliders, writing indexes 0, 1 and 2 of values.
		 */
		private void geometry(String key, int[] values, int minimum, int maximum) {
			slider(key + "_size", "الحجم", "Size", minimum, maximum, values[0],
				value -> values[0] = value);
			position(key, values);
		}

		private LinearLayout group(LinearLayout page, String ar, String en) {
			LinearLayout section = CarUi.column(activity);
			section.setBackground(SettingsStyle.surface(activity, false));
			section.setPadding(dp(7), dp(6), dp(7), dp(6));
			section.addView(label(ar, en, 17));
			addControl(page, section);
			return section;
		}

		/**
		 * A staged entry decides first: a draft means the mode has its own profile for this shape,
		 * a staged null means it will be removed. Otherwise the stored preferences answer.
		 */
		private boolean hasModeOverride() {
			String key = key(previewShape, currentMode);
			return drafts.containsKey(key) ? drafts.get(key) != null :
				prefs(activity).contains(key);
		}

		private void heading(String ar, String en) {
			TextView label = label(ar, en, 18);
			label.setPadding(0, CarUi.dp(activity, 8), 0, CarUi.dp(activity, 4));
			controls.addView(label);
		}

		private boolean isRtl() {
			// True when CarUi.tr picks the Arabic argument; this sets the dialog direction and
			// which side gets the minus and plus buttons.
			return "ar".equals(tr(activity, "ar", "en"));
		}

		private TextView label(String ar, String en, int size) {
			TextView label = UnifiedSettings.text(activity,
				tr(activity, ar, en), size, true);
			label.setTextColor(ThemeProfiles.ink(activity));
			return label;
		}

		/**
		 * Rebuilds the tab strips on every render, since the selected tab is baked into each
		 * strip.
		 */
		private void layoutTabs() {
			Activity c = activity;
			String[] names = {
				tr(c, "المساحة", "Area"),
				tr(c, "العداد والطريق", "Gauge & road"),
				tr(c, "البطاقات", "Cards"),
				tr(c, "الأشرطة", "Bars")
			};
			tabs.removeAllViews();
			Configuration config = activity.getResources().getConfiguration();
			boolean landscape = config.screenWidthDp >= config.screenHeightDp;
			// Short screens get all four tabs in one compact row with a shorter label.
			if (shortScreen && config.screenWidthDp >= 255) {
				names[1] = tr(c, "العداد", "Gauge");
				tabs.addView(fixedChoices(PREFIX + "tab", names, tab, index -> {
					tab = index;
					render();
					if (compactLandscape) controlsScroll.scrollTo(0, 0);
				}, compactLandscape ? 11 : 13));
				return;
			}
			// Four tabs per row in landscape at least 470dp wide (scaled by any font scale above
			// 1), otherwise two rows of two. Four divides evenly either way, so copyOfRange never
			// pads with nulls.
			int columns = landscape && config.screenWidthDp >= 470 *
				Math.max(1f, config.fontScale) ? 4 : 2;
			for (int start = 0; start < names.length; start += columns) {
				int end = start + columns;
				int base = start;
				// Each strip gets the tab index relative to its start, which falls outside
				// 0..columns-1 when the strip does not hold the current tab; the callback adds
				// base back to get the global index.
				LinearLayout strip = fixedChoices(PREFIX + "tab",
					Arrays.copyOfRange(names, start, end), tab - start, value -> {
						tab = base + value;
						render();
					}, 14);
				// Content descriptions use the global index, so each tab keeps one name whichever
				// strip holds it.
				for (int offset = 0; offset < strip.getChildCount(); offset++)
					strip.getChildAt(offset).setContentDescription(
						PREFIX + "tab_" + (start + offset));
				tabs.addView(strip);
			}
		}

		/**
		 * Opens a small dialog, prefilled with the slider's value, for typing an exact value;
		 * applied is called only with a value in minimum..maximum.
		 */
		private void number(String ar, String en, String key, SeekBar seek,
		int minimum, int maximum, IntConsumer applied) {
			Activity c = activity;
			LinearLayout form = ServiceSettingsUi.panel(c, ar, en, "gauge");
			EditText edit = new EditText(c);
			edit.setSingleLine(true);
			edit.setInputType(InputType.TYPE_CLASS_NUMBER |
				(minimum < 0 ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
			edit.setTextColor(ThemeProfiles.ink(c));
			edit.setText(String.valueOf(seek.getProgress() + minimum));
			edit.selectAll();
			edit.setContentDescription(PREFIX + "input_" + key);
			form.addView(edit);
			String range = tr(c, "القيمة من ", "Range ") + minimum +
				tr(c, " إلى ", " to ") + maximum;
			form.addView(UnifiedSettings.text(c, range, 15, false));
			// One-element array so the lambdas can reach the dialog created after them; it is
			// filled before any button can be pressed.
			Dialog[] holder = new Dialog[1];
			Runnable apply = () -> {
				try {
					int value = Integer.parseInt(edit.getText().toString().trim());
					// Out-of-range input takes the parse-failure path, so both show the range as
					// an error and keep the dialog open.
					if (value < minimum || value > maximum)
						throw new NumberFormatException();
					applied.accept(value);
					holder[0].dismiss();
				} catch (NumberFormatException ignored) {
					edit.setError(range);
				}
			};
			form.addView(ServiceSettingsUi.button(c,
				tr(c, "تطبيق", "Apply"), PREFIX + "number_apply",
				true, apply));
			form.addView(ServiceSettingsUi.button(c, tr(c, "إلغاء", "Cancel"),
				PREFIX + "number_cancel", false, () -> holder[0].dismiss()));
			holder[0] = MaintenancePanel.dialog(c, form, 420);
			edit.setImeOptions(EditorInfo.IME_ACTION_DONE |
				EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			// The keyboard's Done action applies the value like the Apply button.
			edit.setOnEditorActionListener((field, action, event) -> {
				if (action != EditorInfo.IME_ACTION_DONE) return false;
				apply.run();
				return true;
			});
		}

		/**
		 * Holds two controls side by side when twoColumns, otherwise stacks them.
		 */
		private LinearLayout pair(LinearLayout page) {
			LinearLayout pair = CarUi.column(activity);
			if (twoColumns) pair.setOrientation(LinearLayout.HORIZONTAL);
			page.addView(pair);
			return pair;
		}

		/** Gradient panel background used when the app style is enabled. */
		private GradientDrawable panelSurface() {
			if (!AppStyle.enabled(activity)) return SettingsStyle.surface(activity, false);
			boolean day = ThemeProfiles.day(activity);
			GradientDrawable surface = new GradientDrawable(
				GradientDrawable.Orientation.TL_BR,
				day ? new int[]{0xfff1fbf9, 0xffdcebe8} :
					new int[]{0xff28464f, 0xff142e35});
			surface.setCornerRadius(CarUi.dp(activity, 24));
			surface.setStroke(CarUi.dp(activity, 1), day ? 0xffb4cdca : 0xff486169);
			return surface;
		}

		private void position(String prefix, int[] values) {
			slider(prefix + "_x", "الموضع الأفقي", "Horizontal position",
				-100, 100, values[1], value -> values[1] = value);
			slider(prefix + "_y", "الموضع العمودي", "Vertical position",
				-100, 100, values[2], value -> values[2] = value);
		}

		/**
		 * The label takes one share of the row and the choice strip 2.75 shares.
		 */
		private void previewOption(String ar, String en, LinearLayout strip) {
			LinearLayout row = CarUi.column(activity);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.addView(label(ar, en, 13),
				new LinearLayout.LayoutParams(0, -2, 1));
			// Gives every choice a 40dp minimum height in a single row.
			for (int i = 0; i < strip.getChildCount(); i++) {
				View choice = strip.getChildAt(i);
				choice.setMinimumHeight(dp(40));
				choice.setPaddingRelative(dp(2), dp(2), dp(2), dp(2));
				if (choice instanceof TextView) {
					((TextView) choice).setMinHeight(dp(40));
				}
			}
			row.addView(strip, new LinearLayout.LayoutParams(0, -2, 2.75f));
			previewOptions.addView(row);
		}

		/**
		 * Rebuilds every control from scratch; sliders capture the current draft and its arrays,
		 * so render must run again whenever draft is replaced.
		 */
		private void render() {
			Activity c = activity;
			controls.removeAllViews();
			previewOptions.removeAllViews();
			renderShapeRow();
			previewOption("تطبيق على", "Apply to", ServiceSettingsUi.choices(c,
				PREFIX + "scope", new String[]{
					tr(c, "كل الأنماط", "All modes"),
					tr(c, "النمط الحالي", "Current mode")
				}, currentOnly ? 1 : 0, value -> {
					// Switching scope reloads the draft for the new key and rebuilds.
					currentOnly = value == 1;
					select();
				}));
			// Tells the user the current mode overrides the shared layout; shown only while
			// editing the shared one.
			if (!currentOnly && hasModeOverride())
				previewOptions.addView(label("لهذا النمط توزيع خاص",
					"This mode has its own layout", 13));
			// Clears any guide left by a slider this rebuild removes.
			guide = 0;
			preview.invalidate();
			layoutTabs();
			switch (tab) {
				case 0: areaControls(); break;
				case 1: gaugeControls(); break;
				case 2: cardControls(); break;
				case 3: barControls(); break;
				default: throw new IllegalStateException();
			}
			if (previewOptionsInControls) CarUi.add(controls, previewOptions);
			// Offered while editing the current mode when it has or had its own profile. Staging
			// null makes Save delete that profile, so lookup falls back to the shared one.
			if (currentOnly && (hasModeOverride() || drafts.containsKey(
				key(previewShape, currentMode)))) {
				CarUi.add(controls, ServiceSettingsUi.button(c,
					tr(c, "استخدام توزيع كل الأنماط", "Use shared layout"),
					PREFIX + "inherit", false, () -> {
						drafts.put(key(previewShape, currentMode), null);
						select();
					}));
			}
		}

		/**
		 * Choosing a shape reloads the draft for that shape.
		 */
		private void renderShapeRow() {
			Activity c = activity;
			shapeRow.removeAllViews();
			// The shape label is shown only when the row is wide enough for it.
			if (showShapeLabel && !compactLandscape) {
				TextView heading = label("شكل الشاشة", "Screen shape", 13);
				heading.setPaddingRelative(0, 0, dp(4), 0);
				shapeRow.addView(heading, new LinearLayout.LayoutParams(
					-2, -2));
			}
			LinearLayout shapes = fixedChoices(PREFIX + "shape", new String[]{
				tr(c, "تلقائي", "Auto"),
				tr(c, "عريضة", "Wide"),
				tr(c, "طويلة", "Tall")
			}, previewShape, value -> {
				previewShape = value;
				select();
			}, shallowLandscape ? 11 : 13);
			shapes.setContentDescription(tr(c, "شكل الشاشة", "Screen shape"));
			shapeRow.addView(shapes, new LinearLayout.LayoutParams(
				0, -2, 1));
			if (!compactLandscape) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					dp(showShapeLabel ? 76 : 56), touchSize());
				params.setMarginStart(dp(5));
				// removeAllViews above detached saveButton, so it can be added again; on compact
				// landscape it sits under the preview instead.
				shapeRow.addView(saveButton, params);
			}
		}

		private String scope() {
			return currentOnly ? currentMode : ALL;
		}

		private void select() {
			draft = selected();
			changed();
		}

		/**
		 * A staged draft for this key is returned as itself, so edits continue on that object.
		 * Otherwise the resolved plan is copied through encode and decode, so edits here cannot
		 * change a draft staged under a broader key; the copy has shape 0 because shape is not
		 * encoded.
		 */
		private Plan selected() {
			Plan loaded = drafts.get(key(previewShape, scope()));
			if (loaded != null) return loaded;
			loaded = lookup(activity, previewShape, scope(), drafts);
			return Plan.decode(loaded.encode());
		}

		/**
		 * Builds a label, value button, minus, seek bar and plus for one setting. The bar runs
		 * 0..maximum-minimum and the value is progress + minimum, so on a -100..100 slider
		 * progress 150 means 50.
		 */
		private void slider(LinearLayout page, String key, String ar, String en,
		int minimum, int maximum, int value, IntConsumer applied) {
			Activity c = activity;
			LinearLayout row = CarUi.column(c);
			row.setPadding(dp(5), dp(3), dp(5), dp(3));
			addControl(page, row);
			LinearLayout top = CarUi.column(c);
			top.setOrientation(LinearLayout.HORIZONTAL);
			top.setGravity(Gravity.CENTER_VERTICAL);
			row.addView(top);
			top.addView(label(ar, en, 15),
				new LinearLayout.LayoutParams(0, -2, 1));
			TextView amount = ServiceSettingsUi.button(c, "",
				"screen_balance_value_" + key, false, () -> {});
			amount.setPaddingRelative(dp(7), 0, dp(7), 0);
			amount.setMinWidth(dp(50));
			amount.setMinimumHeight(dp(38));
			amount.setMinHeight(dp(38));
			amount.setTextColor(ThemeProfiles.ink(c));
			top.addView(amount);
			// A percent sign appears only for ranges starting at 60 or higher, the size-like
			// settings.
			String unit = minimum >= 60 ? "%" : "";
			SeekBar seek = AppStyle.slider(c);
			seek.setMax(maximum - minimum);
			seek.setKeyProgressIncrement(1);
			seek.setProgress(clamp(value, minimum, maximum) - minimum);
			seek.setContentDescription(PREFIX + "adjust_" + key);
			seek.setMinimumHeight(touchSize());
			styleTrack(seek);
			// The row stays left-to-right; in RTL the buttons swap sides to match
			// the mirrored seek bar.
			LinearLayout stepperRow = CarUi.column(c);
			stepperRow.setOrientation(LinearLayout.HORIZONTAL);
			stepperRow.setGravity(Gravity.CENTER_VERTICAL);
			stepperRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
			boolean rtl = isRtl();
			// The bar mirrors in RTL while its row stays LTR, so plus is placed on the left there,
			// the side the bar grows toward.
			seek.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL :
				View.LAYOUT_DIRECTION_LTR);
			TextView minusButton = stepButton("−", tr(c, "تصغير", "Decrease"), ar,
				en, key, "minus");
			TextView plusButton = stepButton("+", tr(c, "تكبير", "Increase"), ar,
				en, key, "plus");
			stepperRow.addView(rtl ? plusButton : minusButton,
				new LinearLayout.LayoutParams(touchSize(), touchSize()));
			stepperRow.addView(seek, new LinearLayout.LayoutParams(0, touchSize(), 1));
			stepperRow.addView(rtl ? minusButton : plusButton,
				new LinearLayout.LayoutParams(touchSize(), touchSize()));
			LinearLayout.LayoutParams stepperParams = new LinearLayout.LayoutParams(-1, -2);
			stepperParams.topMargin = dp(4);
			row.addView(stepperRow, stepperParams);
			SeekBar seekBar = seek;
			TextView plus = plusButton;
			TextView minus = minusButton;
			TextView valueText = amount;
			String exactAr = ar;
			String exactEn = en;
			String percent = unit;
			// Updates the value text and dims whichever button would leave the range.
			IntConsumer render = exact -> {
				valueText.setText(Integer.toString(exact) + percent);
				minus.setEnabled(exact > minimum);
				plus.setEnabled(exact < maximum);
				minus.setAlpha(exact > minimum ? 1f : .5f);
				plus.setAlpha(exact < maximum ? 1f : .5f);
			};
			// Each accepted value updates the label, writes the draft, stages it and refreshes the
			// edge summary without rebuilding controls, so a drag is not interrupted.
			IntConsumer changed = exact -> {
				render.accept(exact);
				applied.accept(exact);
				edit();
				updateEdges();
			};
			render.accept(seek.getProgress() + minimum);
			seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar bar) {
					// Horizontal keys such as overall_x, left, right or player_width give 1;
					// vertical ones such as player_height, top, bottom or horizon give 2; the
					// rest, such as crop or gauge_size, give 3.
					guide = key.endsWith("_x") || key.equals("left") || key.equals("right") ||
						key.contains("width") ? 1 : key.endsWith("_y") || key.equals("top") ||
						key.equals("bottom") || key.contains("height") ||
						key.equals("horizon") ? 2 : 3;
					preview.invalidate();
				}

				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean user) {
					// Only user drags are applied here; step and number set progress themselves
					// and call changed directly, which avoids applying twice.
					if (user) changed.accept(progress + minimum);
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
					// Drops the guides and tells the refresh helper the gesture has ended.
					guide = 0;
					preview.invalidate();
					preview.refresh.finishGesture();
				}
			});
			SeekBar target = seekBar;
			minus.setOnClickListener(view -> step(target, -1, minimum, maximum, changed));
			plus.setOnClickListener(view -> step(target, 1, minimum, maximum, changed));
			valueText.setOnClickListener(view ->
				number(exactAr, exactEn, key, target, minimum, maximum, value2 -> {
					target.setProgress(value2 - minimum);
					changed.accept(value2);
					preview.refresh.finishGesture();
				}));
		}

		private void slider(String key, String ar, String en, int minimum, int maximum,
		int value, IntConsumer applied) {
			slider(controls, key, ar, en, minimum, maximum, value, applied);
		}

		/**
		 * Moves by one unit; at either end of the range it returns without touching the bar or the
		 * draft.
		 */
		private void step(SeekBar seek, int delta, int minimum, int maximum,
		IntConsumer applied) {
			int current = seek.getProgress() + minimum;
			int next = clamp(current + delta, minimum, maximum);
			if (next == current) return;
			seek.setProgress(next - minimum);
			applied.accept(next);
			preview.refresh.finishGesture();
		}

		private TextView stepButton(String symbol, String action, String ar, String en,
		String key, String name) {
			TextView button = ServiceSettingsUi.button(activity, symbol,
				PREFIX + name + "_" + key, false, () -> {});
			// The tag and content description both name the button by its action and setting.
			button.setTag(PREFIX + name + "_" + key);
			button.setContentDescription(action + " " + tr(activity, ar, en));
			button.setPadding(0, 0, 0, 0);
			button.setTextColor(ThemeProfiles.ink(activity));
			button.setMinWidth(0);
			button.setMinHeight(touchSize());
			return button;
		}

		/** Styles the seek bar's track, progress and thumb. */
		private void styleTrack(SeekBar seek) {
			int accent = InterfaceSettingsTabs.accent(activity);
			int track = ThemeProfiles.day(activity) ? 0xffb0c5c4 : 0xff42636a;
			GradientDrawable background = new GradientDrawable();
			background.setColor(track);
			background.setCornerRadius(dp(4));
			GradientDrawable filledMask = new GradientDrawable();
			filledMask.setColor(accent);
			filledMask.setCornerRadius(dp(4));
			ClipDrawable filled = new ClipDrawable(filledMask,
				Gravity.LEFT, ClipDrawable.HORIZONTAL);
			LayerDrawable drawable = new LayerDrawable(new Drawable[]{
				background, filled
			});
			// These ids let the seek bar find its layers, so its progress level clips the accent
			// layer; clearing the tint lists keeps the colours from being tinted over.
			drawable.setId(0, android.R.id.background);
			drawable.setId(1, android.R.id.progress);
			for (int i = 0; i < 2; i++) {
				// Both layers are 7dp tall and centered vertically, whatever the bar's height.
				drawable.setLayerHeight(i, dp(7));
				drawable.setLayerGravity(i, Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL);
			}
			seek.setProgressTintList(null);
			seek.setProgressDrawable(drawable);
			GradientDrawable thumb = new GradientDrawable();
			thumb.setShape(GradientDrawable.OVAL);
			thumb.setColor(accent);
			thumb.setStroke(dp(2), ThemeProfiles.day(activity) ? 0xffe8f1ef : 0xff102d33);
			thumb.setSize(dp(23), dp(23));
			seek.setThumbTintList(null);
			seek.setThumb(thumb);
			seek.setPaddingRelative(dp(10), 0, dp(10), 0);
		}

		/** Minimum touch target size. */
		private int touchSize() {
			return dp(48);
		}

		private void updateEdges() {
			// edgeToggle stays null until the Area tab is built once, yet sliders on every tab
			// call this.
			if (edgeToggle == null) return;
			int changed = 0;
			for (int margin : draft.edges) if (margin != 0) changed++;
			edgeToggle.setText(tr(activity, "هوامش الحواف", "Edge margins") +
				"   ·   " + tr(activity, changed == 0 ? "كلها صفر" : "معدّلة",
				changed == 0 ? "All zero" : "Adjusted") + (edgesOpen ? "   ⌃" : "   ⌄"));
		}

		void show() {
			Activity c = activity;
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LinearLayout root = CarUi.column(c);
			root.setContentDescription("screen_balance_dialog");
			root.setLayoutDirection(isRtl() ? View.LAYOUT_DIRECTION_RTL :
				View.LAYOUT_DIRECTION_LTR);
			root.setFocusableInTouchMode(true);
			GradientDrawable shadow = new GradientDrawable();
			shadow.setColor(ThemeProfiles.day(c) ? 0xffe5f0ed : 0xff0c242c);
			shadow.setCornerRadius(CarUi.dp(c, 14));
			root.setBackground(new LayerDrawable(new Drawable[]{
				shadow, SettingsStyle.surface(c, false)
			}));
			Configuration config = c.getResources().getConfiguration();
			boolean landscape = config.screenWidthDp >= config.screenHeightDp;
			// Classifies the screen in dp. An 800x480 landscape screen is not compact (480 > 250)
			// nor shallow (480 >= 410) but is wide (800 >= 560), is not short (480 is not below
			// 410), and keeps preview options in the controls because 480 < 485.
			compactLandscape = landscape && config.screenWidthDp >= 360 &&
				config.screenHeightDp <= 250;
			shallowLandscape = compactLandscape ||
				landscape && config.screenHeightDp < 410 && config.screenWidthDp >= 390;
			boolean wide = landscape && (config.screenWidthDp >= 560 || shallowLandscape);
			shortScreen = config.screenHeightDp < (wide ? 410 : 540);
			previewOptionsInControls = !wide || config.screenHeightDp < 485;
			int padding = dp(compactLandscape ? 8 : 12);
			int verticalPadding = compactLandscape ? dp(5) : padding;
			root.setPadding(padding, verticalPadding, padding, verticalPadding);
			LinearLayout header = CarUi.column(c);
			header.setOrientation(LinearLayout.HORIZONTAL);
			header.setGravity(Gravity.CENTER_VERTICAL);
			header.addView(label("موازنة الشاشة", "Screen balance",
				compactLandscape ? 15 : (shortScreen ? 17 : 22)),
				new LinearLayout.LayoutParams(0, -2, 1));
			root.addView(header);
			// Estimated widths pick the shape label and two columns. At 800dp the controls get
			// (800 - 74) * .46 ≈ 334, enough for the label at font scale 1, while the editing
			// width (800 - 44) * .53 ≈ 401 is below 475, so sliders stack.
			int dialogWidth = Math.min(1200, config.screenWidthDp);
			float controlsWidth = wide ? (dialogWidth - 74) * .46f : dialogWidth - 40;
			showShapeLabel = controlsWidth >= 305 *
				Math.max(1f, config.fontScale);
			float editingWidth = wide ? (dialogWidth - 44) * .53f : dialogWidth - 32;
			twoColumns = editingWidth >= 475 * Math.max(1f, config.fontScale);
			tabs = CarUi.column(c);
			// Shallow landscape puts the tabs above the controls column further down instead.
			if (!shallowLandscape) CarUi.add(root, tabs);
			LinearLayout content = CarUi.column(c);
			content.setOrientation(wide ? LinearLayout.HORIZONTAL :
				LinearLayout.VERTICAL);
			content.setBaselineAligned(false);
			ScrollView scroll = new ScrollView(c);
			controlsScroll = scroll;
			scroll.setFillViewport(true);
			scroll.setBackground(panelSurface());
			int controlPadding = compactLandscape ? dp(4) : shallowLandscape ? dp(6) : padding;
			scroll.setPadding(controlPadding, controlPadding, controlPadding, controlPadding);
			scroll.addView(controls);
			LinearLayout previewPanel = CarUi.column(c);
			previewPanel.setContentDescription("screen_balance_preview_panel");
			previewPanel.setBackground(panelSurface());
			// This local int holds the panel padding; the Preview view is reached as this.preview.
			int preview = dp(compactLandscape ? 5 : 7);
			previewPanel.setPadding(preview, preview, preview, preview);
			if (!compactLandscape) previewPanel.addView(label("المعاينة المباشرة",
				"Live preview", shortScreen ? 13 : 18));
			previewPanel.addView(this.preview, new LinearLayout.LayoutParams(
				-1, 0, 1));
			// Writes each staged plan, removes keys staged as null, and writes the hide-bars flag
			// only if it changed; apply commits in the background, and Viewport's listener then
			// re-measures the live dashboard.
			saveButton = ServiceSettingsUi.button(c, tr(c, "حفظ", "Save"),
				PREFIX + "save", true, () -> {
					SharedPreferences.Editor editor = prefs(c).edit();
					for (Map.Entry<String, Plan> entry : drafts.entrySet()) {
						if (entry.getValue() == null) editor.remove(entry.getKey());
						else editor.putString(entry.getKey(), entry.getValue().encode());
					}
					if (systemBarsChanged)
						editor.putBoolean("screen_balance_hide_system_bars", hideBars);
					editor.apply();
					dialog.dismiss();
					// Bars are reapplied after the dialog closes, so the activity's window gets
					// the new state.
					if (systemBarsChanged) SystemBars.apply(c);
				});
			saveButton.setPaddingRelative(dp(4), 0, dp(4), 0);
			saveButton.setMinWidth(0);
			saveButton.setSingleLine(true);
			saveButton.setGravity(Gravity.CENTER);
			saveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			saveButton.setMinHeight(touchSize());
			shapeRow = CarUi.column(c);
			shapeRow.setOrientation(LinearLayout.HORIZONTAL);
			shapeRow.setGravity(Gravity.CENTER_VERTICAL);
			if (compactLandscape) {
				// On compact landscape the shape row moves into the controls and
				// Save gets its own full-width row under the preview.
				LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(
					-1, touchSize());
				saveParams.topMargin = dp(4);
				previewPanel.addView(saveButton, saveParams);
			} else previewPanel.addView(shapeRow, new LinearLayout.LayoutParams(
				-1, -2));
			previewOptions = CarUi.column(c);
			if (!previewOptionsInControls) {
				ScrollView previewScroll = new ScrollView(c);
				previewScroll.addView(previewOptions);
				// A fixed-height scroll area stops the options from squeezing the preview; it is
				// slightly taller above font scale 1.25.
				int optionsHeight = config.fontScale > 1.25f ? 54 : 48;
				previewPanel.addView(previewScroll, new LinearLayout.LayoutParams(
					-1, dp(optionsHeight)));
			}
			if (wide) {
				// Preview and controls keep a fixed left-to-right order; each panel
				// keeps the page direction inside.
				content.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
				previewPanel.setLayoutDirection(root.getLayoutDirection());
				scroll.setLayoutDirection(root.getLayoutDirection());
				content.addView(previewPanel, new LinearLayout.LayoutParams(
					0, -1, 1.08f));
				LinearLayout.LayoutParams controlsParams = new LinearLayout.LayoutParams(
					0, -1, 1.22f);
				controlsParams.leftMargin = padding;
				if (shallowLandscape) {
					// The tabs sit above the controls in the same column.
					LinearLayout editor = CarUi.column(c);
					editor.setLayoutDirection(root.getLayoutDirection());
					editor.addView(tabs, new LinearLayout.LayoutParams(-1, -2));
					LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
						-1, 0, 1);
					scrollParams.topMargin = dp(4);
					editor.addView(scroll, scrollParams);
					content.addView(editor, controlsParams);
				} else content.addView(scroll, controlsParams);
			} else {
				// Tall portrait screens at least 630dp high give the preview 2.35 shares against
				// the controls' one, others 1.3.
				float previewHeight = config.screenHeightDp > config.screenWidthDp &&
					config.screenHeightDp >= 630 ? 2.35f : 1.3f;
				content.addView(previewPanel, new LinearLayout.LayoutParams(
					-1, 0, previewHeight));
				LinearLayout.LayoutParams controlsParams = new LinearLayout.LayoutParams(
					-1, 0, 1);
				controlsParams.topMargin = padding;
				content.addView(scroll, controlsParams);
			}
			LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
				-1, 0, 1);
			contentParams.topMargin = compactLandscape ? dp(4) : dp(8);
			root.addView(content, contentParams);
			LinearLayout footer = CarUi.column(c);
			footer.setOrientation(LinearLayout.HORIZONTAL);
			footer.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
			// Cancel only dismisses, so every staged draft is dropped.
			TextView cancel = ServiceSettingsUi.button(c, tr(c, "إلغاء", "Cancel"),
				PREFIX + "cancel", false, dialog::dismiss);
			cancel.setTextColor(ThemeProfiles.ink(c));
			footer.addView(cancel, new LinearLayout.LayoutParams(
				-2, -2));
			footer.addView(new View(c), shortScreen ? new LinearLayout.LayoutParams(
				dp(6), 1) : new LinearLayout.LayoutParams(0, 1, 1));
			// Stages a fresh non-manual Plan under the current key. After Save that profile still
			// exists and stops lookup from reaching broader keys, yet plan() treats it as DEFAULT.
			TextView reset = ServiceSettingsUi.button(c, tr(c, "استعادة", "Reset"),
				PREFIX + "reset", false, () -> {
					draft = new Plan();
					drafts.put(key(previewShape, scope()), draft);
					changed();
				});
			reset.setTextColor(ThemeProfiles.ink(c));
			footer.addView(reset, new LinearLayout.LayoutParams(-2, -2));
			if (shortScreen) {
				// On short screens the compact footer moves into the header row.
				for (TextView button : new TextView[]{cancel, reset}) {
					button.setTextSize(compactLandscape ? 12 : 14);
					button.setSingleLine(true);
					button.setPaddingRelative(dp(8), 0, dp(8), 0);
					// The buttons already have layout params from being added to footer, so their
					// height can be set here.
					button.getLayoutParams().height = touchSize();
				}
				header.addView(footer);
			} else CarUi.add(root, footer);
			// Controls are built before the content is set and the window is shown and sized.
			render();
			dialog.setContentView(root);
			dialog.show();
			if (dialog.getWindow() != null) {
				// A transparent window lets the rounded root background show; the window is at
				// most 1200dp wide and fills the height minus padding.
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				dialog.getWindow().setLayout(
					Math.min(CarUi.dp(c, 1200),
						c.getResources().getDisplayMetrics().widthPixels - padding),
					c.getResources().getDisplayMetrics().heightPixels -
						(compactLandscape ? dp(2) : padding));
			}
			SystemBars.applyDialog(activity, dialog);
			root.requestFocus();
			this.preview.request();
		}
	}

	/** Live preview of the dashboard inside the edited viewport. */
	private static final class Preview extends View {
		private final Editor editor;
		/**
		 * Captures run through PreviewRefresh, which calls capture when a refresh is due.
		 */
		private final PreviewRefresh refresh = new PreviewRefresh(this, this::capture);
		private final Paint paint =
			new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private final RectF screen = new RectF();
		private final RectF bounds = new RectF();
		/**
		 * Latest snapshot, replaced only by a successful capture and recycled when replaced or on
		 * detach.
		 */
		private Bitmap frame;
		/**
		 * Draft area on the simulated screen in its pixels; null until the first capture, which
		 * keeps onDraw idle.
		 */
		private Rect viewport;
		private int screenWidth;
		private int screenHeight;

		Preview(Activity activity, Editor owner) {
			super(activity);
			editor = owner;
			setContentDescription("screen_balance_preview");
		}

		/**
		 * Simulates the chosen screen: wide is 960x360dp, which aspect classes as 1 since 360 *
		 * 2.35 = 846 <= 960; tall is 520x800dp, classed as 2; auto uses the real display. It
		 * computes the draft's area there and renders a snapshot at that area's size.
		 */
		private void capture() {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			screenWidth = editor.previewShape == 1 ?
				CarUi.dp(getContext(), 960) : (editor.previewShape == 2 ?
					CarUi.dp(getContext(), 520) : metrics.widthPixels);
			screenHeight = editor.previewShape == 1 ?
				CarUi.dp(getContext(), 360) : (editor.previewShape == 2 ?
					CarUi.dp(getContext(), 800) : metrics.heightPixels);
			viewport = area(getContext(), editor.draft, screenWidth, screenHeight);
			// The draft plan and preview aspect apply to the dashboard only while capturing.
			PREVIEW.set(editor.draft);
			PREVIEW_ASPECT.set(aspect(screenWidth, screenHeight));
			// The finally block clears both thread-locals even when capture throws, so later
			// layouts of the real dashboard never see the draft.
			try {
				int margins = CarUi.dp(getContext(), 4) * 2;
				int viewWidth = SettingsDashboardSnapshot.fitWidth(getWidth() - margins,
					getHeight() - margins, screenWidth, screenHeight, viewport.width(),
					1000);
				Bitmap captured = SettingsDashboardSnapshot.capture(getContext(),
					viewWidth, viewport.width(), viewport.height());
				// After a failed capture the previous frame stays on screen.
				if (captured != null) {
					if (frame != null) frame.recycle();
					frame = captured;
				}
			} finally {
				PREVIEW_ASPECT.remove();
				PREVIEW.remove();
			}
			invalidate();
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			request();
		}

		@Override
		protected void onDetachedFromWindow() {
			// Stops pending refreshes before freeing the bitmap.
			refresh.cancel();
			if (frame != null) {
				frame.recycle();
				frame = null;
			}
			super.onDetachedFromWindow();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Nothing is drawn until a capture has set the viewport and screen size.
			if (viewport == null || screenWidth <= 0 || screenHeight <= 0) return;
			float margin = CarUi.dp(getContext(), 4);
			// Fits the simulated screen into the view less a 4dp margin per side, keeping its
			// aspect, and centers it.
			float scale = Math.min(Math.max(1, getWidth() - margin * 2) / screenWidth,
				Math.max(1, getHeight() - margin * 2) / screenHeight);
			float left = (getWidth() - screenWidth * scale) / 2f;
			float top = (getHeight() - screenHeight * scale) / 2f;
			screen.set(left, top, left + screenWidth * scale, top + screenHeight * scale);
			// Each simulated bar takes 2.8% of the drawn height, at least one pixel, unless bars
			// are hidden, and the area's vertical positions are squeezed between them. At a drawn
			// height of 280 each bar is 7.84 and content uses 264.32 pixels.
			float systemBar = editor.hideBars ? 0f : Math.max(1f, screen.height() * .028f);
			float contentScale = (screen.height() - systemBar * 2f) / screenHeight;
			bounds.set(left + viewport.left * scale, top + systemBar + viewport.top * contentScale,
				left + viewport.right * scale, top + systemBar + viewport.bottom * contentScale);
			paint.setColor(ThemeProfiles.day(getContext()) ? 0xffeaf3f0 : 0xff021115);
			canvas.drawRoundRect(screen, margin, margin, paint);
			// The snapshot is stretched to fill the area's bounds.
			if (frame != null) canvas.drawBitmap(frame, null, bounds, paint);
			if (systemBar > 0f) {
				// Simulated status and navigation bars with a gesture handle.
				paint.setColor(0xff10181d);
				canvas.drawRect(screen.left, screen.top, screen.right, screen.top + systemBar, paint);
				canvas.drawRect(screen.left, screen.bottom - systemBar, screen.right, screen.bottom, paint);
				paint.setColor(0xffe6edf1);
				float gesture = screen.width() * .22f;
				canvas.drawRoundRect(screen.centerX() - gesture / 2f,
					screen.bottom - systemBar * .5f - Math.max(.45f, systemBar * .07f),
					screen.centerX() + gesture / 2f,
					screen.bottom - systemBar * .5f + Math.max(.45f, systemBar * .07f),
					Math.max(.45f, systemBar * .07f), Math.max(.45f, systemBar * .07f), paint);
			}
			// The accent outline marks the area; the style goes back to FILL afterward because the
			// same paint draws the next frame.
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(Math.max(1f, margin * .35f));
			paint.setColor(InterfaceSettingsTabs.accent(getContext()));
			canvas.drawRoundRect(bounds, margin, margin, paint);
			paint.setStyle(Paint.Style.FILL);
			if (editor.guide != 0) {
				paint.setColor(0xffb5ffed);
				paint.setStrokeWidth(Math.max(1f, margin * .45f));
				// Bit 1 draws the vertical center line, bit 2 the horizontal one.
				if ((editor.guide & 1) != 0)
					canvas.drawLine(screen.centerX(), screen.top, screen.centerX(), screen.bottom, paint);
				if ((editor.guide & 2) != 0)
					canvas.drawLine(screen.left, screen.centerY(), screen.right, screen.centerY(), paint);
			}
		}

		void request() {
			refresh.request();
		}
	}

	/** One orientation or aspect profile in the design coordinate space. */
	static final class Plan {
		/**
		 * Only manual plans affect the dashboard; plan() swaps any other for DEFAULT.
		 */
		boolean manual;
		/**
		 * Comes only from legacy preferences; encode does not store it, so decoded plans have 0.
		 */
		int shape;
		/**
		 * Area size in percent, used within 70..100 for width and 60..100 for height.
		 */
		int width = 100;
		int height = 100;
		/**
		 * Area offsets, used within -100..100.
		 */
		int x;
		int y;
		/**
		 * Edge margins ordered as EDGES, each used within 0..48 before dp conversion.
		 */
		final int[] edges = new int[4];
		/**
		 * Rows for gauge, card cluster and player bar, columns as AXES.
		 */
		final int[][] elements = {
			{100, 0, 0}, {100, 0, 0}, {100, 0, 0}
		};
		/**
		 * Per card: size percent, horizontal offset, vertical offset and visibility 1 or 0.
		 */
		final int[][] cards = {
			{100, 0, 0, 1}, {100, 0, 0, 1}, {100, 0, 0, 1}, {100, 0, 0, 1}
		};
		/**
		 * Indexes 1 and 2 are the vehicle's horizontal and vertical offsets.
		 */
		final int[] car = {100, 0, 0};
		/**
		 * Background zoom, read within 100..130 by crop.
		 */
		int crop = 100;
		int horizon;
		/**
		 * Nonzero moves the gauge toward the road as element does.
		 */
		int alignment;
		int playerHeight = 100;
		int headerSize = 100;
		int headerGap = 100;
		int dockGap = 100;

		/** Whether any card is resized, moved or hidden. */
		boolean editsCards() {
			for (int[] values : cards) {
				if (values[0] != 100 || values[1] != 0 ||
					values[2] != 0 || values[3] == 0) return true;
			}
			return false;
		}

		/**
		 * Adds a comma before each value unless the builder is empty, so successive calls form one
		 * flat list.
		 */
		private static void append(StringBuilder storage, int[] values) {
			for (int value : values) {
				if (storage.length() != 0) storage.append(',');
				storage.append(value);
			}
		}

		/**
		 * Accepts exactly 44 integers in encode's order: 12 scalars, 4 edges, 3 element rows of 3,
		 * 4 card rows of 4 and 3 car values. Null, another count or any non-integer gives null; no
		 * range check happens here, clamping is done where values are used.
		 */
		static Plan decode(String value) {
			if (value == null) return null;
			String[] parts = value.split(",");
			if (parts.length != 44) return null;
			Plan plan = new Plan();
			try {
				int[] values = new int[parts.length];
				for (int i = 0; i < parts.length; i++)
					values[i] = Integer.parseInt(parts[i]);
				plan.manual = values[0] != 0;
				plan.width = values[1];
				plan.height = values[2];
				plan.x = values[3];
				plan.y = values[4];
				plan.crop = values[5];
				plan.horizon = values[6];
				plan.alignment = values[7];
				plan.playerHeight = values[8];
				plan.headerSize = values[9];
				plan.headerGap = values[10];
				plan.dockGap = values[11];
				System.arraycopy(values, 12, plan.edges, 0, plan.edges.length);
				int next = 12 + plan.edges.length;
				for (int[] element : plan.elements) {
					System.arraycopy(values, next, element, 0, element.length);
					next += element.length;
				}
				for (int[] card : plan.cards) {
					System.arraycopy(values, next, card, 0, card.length);
					next += card.length;
				}
				System.arraycopy(values, next, plan.car, 0, plan.car.length);
				return plan;
			} catch (NumberFormatException invalid) {
				return null;
			}
		}

		/**
		 * Writes the 44 values in the order decode reads them; a new field must go into both and
		 * change the expected count.
		 */
		String encode() {
			StringBuilder storage = new StringBuilder();
			append(storage, new int[]{
				manual ? 1 : 0, width, height, x, y, crop, horizon, alignment,
				playerHeight, headerSize, headerGap, dockGap
			});
			append(storage, edges);
			for (int[] values : elements) append(storage, values);
			for (int[] values : cards) append(storage, values);
			append(storage, car);
			return storage.toString();
		}
	}
}
