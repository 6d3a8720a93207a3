/*
 * Builds and shows the game's pop-ups (start menu, in-game menus, level and character pickers,
 * options, help, about, yes/no prompts and toasts) from inflated layouts, styled with two fonts
 * fetched once at construction. Each dialog method first checks that the activity has no dialog
 * showing, then hands a CustomAlertDialog.Builder and an ICustomAlertDialogBuilderListener to the
 * activity. The activity calls the listener's onCreate with the built dialog, and onCreate wires
 * the gamepad key listeners that need that dialog to dismiss it. Dialogs chain: a button dismisses
 * its own dialog and opens the next, often passing a SuperSimpleCallback that reopens the caller
 * when the child is closed with Back or B. State shared by all of this is the singleton, the
 * parent thread that supplies activity, root view and context, and one reused toast.
 */
package eu.aldevio.talesofpocoro.component;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import eu.aldevio.engine.action.SuperSimpleCallback;
import eu.aldevio.engine.base.BaseThread;
import eu.aldevio.engine.sound.SoundMusicManager;
import eu.aldevio.engine.ui.CustomAlertDialog;
import eu.aldevio.engine.ui.FontsManager;
import eu.aldevio.engine.ui.GamestickButtonOnKeyListener;
import eu.aldevio.engine.ui.ICustomAlertDialogBuilderListener;
import eu.aldevio.engine.ui.IInvokeOnUIThread;
import eu.aldevio.talesofpocoro.R;
import eu.aldevio.talesofpocoro.bean.Level;
import eu.aldevio.talesofpocoro.component.LevelManager.LevelDifficulty;
import eu.aldevio.talesofpocoro.component.StateManager.StateGame;
import eu.aldevio.talesofpocoro.ui.GridCharacAdapter;
import eu.aldevio.talesofpocoro.ui.GridLevelAdapter;

import java.util.Locale;

/**
 * Class used to manage dialogs (pop-up) of the game.
 */
public class DialogManager {
	/** Log tag. */
	private static final String TAG = "DialogManager";
	/**
	 * Shared instance, created by the first getInstance(BaseThread) call and set back to null by
	 * clean(), so getInstance() returns null before that first call and again after clean().
	 */
	private static DialogManager singleton;

	// fonts
	public static final int FONT_SMALL_SIZE = 20;
	public static final int FONT_SMALLER_SIZE = 16;
	public static final int FONT_MIDDLE_SIZE = 26;
	private final Typeface baseFont;
	private final Typeface boldFont;

	// assets
	private final String assetPath = "file:///android_asset/";

	// toast
	private Toast toast;

	// parent thread
	private BaseThread parentThread;

	/**
	 * Number of extra choices of the same locked level the level menu counts before it calls
	 * LevelManager.cheat; chooseLevel traces the presses one by one.
	 */
	private int CHEAT_COUNT = 20;

	/**
	 * Private constructor.
	 * 
	 * @param _parentThread
	 *            parent thread.
	 */
	private DialogManager(final BaseThread _parentThread) {
		// Every dialog reaches the activity, root view, context and renderer through this thread;
		// getInstance(BaseThread) replaces it on later calls.
		this.parentThread = _parentThread;
		// Fonts are read from FontsManager only here, so an instance keeps the typefaces it got at
		// construction until clean() drops it.
		baseFont = FontsManager.getInstance().getBaseFont();
		boldFont = FontsManager.getInstance().getBoldFont();
	}

	/**
	 * Returns the singleton object.
	 * 
	 * @param _parentThread
	 *            parent thread.
	 * @return the singleton.
	 */
	public static synchronized DialogManager getInstance(final BaseThread _parentThread) {
		// The first call builds the instance; any later call keeps the instance and its fonts but
		// swaps in the given thread, so dialogs built afterwards use the newest activity and view.
		if (singleton == null) {
			synchronized (DialogManager.class) {
				singleton = new DialogManager(_parentThread);
			}
		} else {
			singleton.parentThread = _parentThread;
		}
		return singleton;
	}

	/**
	 * Returns the singleton object.
	 * 
	 * @return the singleton.
	 */
	public static synchronized DialogManager getInstance() {
		// Returns null until getInstance(BaseThread) has run, and again after clean().
		return singleton;
	}

	/**
	 * Cleans the singleton.
	 */
	public void clean() {
		// Dropping the singleton means the next getInstance(BaseThread) builds a new manager and
		// fetches the fonts again; the toast is also fetched again from the activity on its next
		// use.
		parentThread = null;
		toast = null;
		singleton = null;
	}

	/**
	 * Shows a toast.
	 * 
	 * @param icon
	 *            the icon to show.
	 * @param text
	 *            text of the dialog.
	 * @param dialog
	 *            indicates whether the toast will be showing as a popup or as a position in the notification toolbar.
	 * @param long_time
	 *            indicates whether the toast will be showing for a short or long period of time.
	 */
	public void showToast(final int icon, final int text, final boolean dialog, final boolean long_time) {
		// Resolves the string resource through the parent thread's context and delegates to the
		// String overload.
		showToast(icon, this.parentThread.getContext().getString(text), dialog, long_time);
	}

	/**
	 * Shows a toast.
	 * 
	 * @param icon
	 *            the icon to show.
	 * @param text
	 *            text of the dialog.
	 * @param dialog
	 *            indicates whether the toast will be showing as a popup or as a position in the notification toolbar.
	 * @param long_time
	 *            indicates whether the toast will be showing for a short or long period of time.
	 */
	public void showToast(final int icon, final String text, final boolean dialog, final boolean long_time) {

		// The toast object comes from the activity on first use and is reused for every later
		// toast until clean() resets it.
		if (this.toast == null) {
			this.toast = parentThread.getActivity().getToast();
		}

		// A new toast layout is inflated on every call and replaces the reused toast's view
		// further down.
		final LayoutInflater inflater = this.parentThread.getActivity().getLayoutInflater();

		final View layout = inflater.inflate(R.layout.toast,
				(ViewGroup) this.parentThread.getView().findViewById(R.id.toast_layout));

		// Text uses the base font at the middle size; the icon is a drawable resource id.
		final TextView textView = (TextView) layout.findViewById(R.id.toast_text);
		textView.setText(text);
		textView.setTypeface(baseFont);
		textView.setTextSize(FONT_MIDDLE_SIZE);
		final ImageView imageView = (ImageView) layout.findViewById(R.id.toast_image);
		imageView.setImageResource(icon);

		// Popup style stretches the layout to at least the GL renderer's width and anchors the
		// toast at the bottom; nothing resets the gravity when dialog is false, so it stays on the
		// reused toast.
		if (dialog) {
			layout.setMinimumWidth(this.parentThread.getGlRenderer().getWidth());
			this.toast.setGravity(Gravity.BOTTOM, 0, 0);
		}
		this.toast.setView(layout);
		// true selects Toast.LENGTH_LONG, false Toast.LENGTH_SHORT.
		this.toast.setDuration(long_time ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);

		// The activity performs the actual display of the configured toast.
		this.parentThread.getActivity().showToast(this.toast);
	}

	/**
	 * Hides the dialog if currently showing.
	 */
	public void hideDialog() {
		// The activity owns the current alert dialog, so hiding is delegated to it.
		this.parentThread.getActivity().hideAlertDialog();
	}

	public void showIngameMenu() {
		// Uses the level LevelManager currently holds; when that is null, showIngameMenu(Level)
		// shows nothing.
		showIngameMenu(LevelManager.getInstance().getCurrentLevel());
	}

	/**
	 * Shows the ingame menu.
	 */
	public void showIngameMenu(Level level) {
		// Random levels get the menu with Next and Solution buttons; defined levels get the
		// shorter menu whose Restart button also carries the L1 solution shortcut.
		if (level != null) {
			if (level.isRandom()) {
				showIngameMenuRandom(level);
			} else {
				showIngameMenuDefined(level);
			}
		}
	}

	/**
	 * In-game menu for a defined level with Resume, Restart, Back and Options.
	 */
	private void showIngameMenuDefined(final Level level) {
		// Guard shared by the dialog methods: a dialog is built only when the activity has no
		// current dialog or it is no longer showing; otherwise the call does nothing, which also
		// keeps a menu from opening twice.
		if (parentThread.getActivity().getCurrentDialog() == null || !parentThread.getActivity().getCurrentDialog().isShowing()) {

			final LayoutInflater inflater = parentThread.getActivity().getLayoutInflater();

			// Inflated before the builder exists so the buttons can be styled now and given
			// listeners later in onCreate.
			final View layout = inflater.inflate(R.layout.menu_ingame,
					(ViewGroup) parentThread.getView().findViewById(R.id.menu_ingame_layout));

			final Button buttonResume = (Button) layout.findViewById(R.id.menu_ingame_button_resume);
			buttonResume.setText(R.string.buttonIngameMenuResume);
			buttonResume.setTypeface(boldFont);
			buttonResume.setTextSize(FONT_SMALL_SIZE);

			final Button buttonRestart = (Button) layout.findViewById(R.id.menu_ingame_button_restart);
			buttonRestart.setText(R.string.buttonIngameMenuRestart);
			buttonRestart.setTypeface(boldFont);
			buttonRestart.setTextSize(FONT_SMALL_SIZE);

			final Button buttonBack = (Button) layout.findViewById(R.id.menu_ingame_button_back);
			buttonBack.setText(R.string.buttonIngameMenuBack);
			buttonBack.setTypeface(boldFont);
			buttonBack.setTextSize(FONT_SMALL_SIZE);

			final Button buttonOptions = (Button) layout.findViewById(R.id.menu_ingame_button_options);
			buttonOptions.setText(R.string.buttonIngameMenuOptions);
			buttonOptions.setTypeface(boldFont);
			buttonOptions.setTextSize(FONT_SMALL_SIZE);

			// The activity calls this with the created dialog; button listeners are attached here
			// because each one needs that dialog to dismiss it.
			ICustomAlertDialogBuilderListener listener = new ICustomAlertDialogBuilderListener() {
				@Override
				public CustomAlertDialog onCreate(final CustomAlertDialog result) {

					if (result != null) {

						// Resume only dismisses; the dismiss listener below then unpauses the
						// game.
						buttonResume.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								result.dismiss();
							}
						}));
						// Restart uses a plain key listener rather than
						// GamestickButtonOnKeyListener so it can count L1 releases as well as
						// react to A.
						buttonRestart.setOnKeyListener(new View.OnKeyListener() {

							// Count of L1 releases on this button, kept per menu instance; a
							// freshly opened menu starts again at zero.
							int clickCount = 0;

							@Override
							public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
								boolean consumed = true;
								// Only key releases are handled; presses and other keys return
								// false so normal focus navigation still receives them.
								if (event.getAction() == KeyEvent.ACTION_UP) {
									if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L1) {
										// Releases 1 to 15 only raise the count, ending at 15; the
										// 16th L1 release dismisses the menu, records the cheater
										// flag in OptionsManager and asks LevelManager to show the
										// solution.
										if (clickCount < 15) {
											clickCount++;
										} else {
											result.dismiss();
											// show solution for cheaters
											OptionsManager.getInstance().setCheaterSolution();
											LevelManager.getInstance().showSolution();
										}
									} else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A) {
										// An A release closes the menu and restarts the current
										// level through LevelManager.
										result.dismiss();
										LevelManager.getInstance().restartLevel();
									} else {
										consumed = false;
									}
								} else {
									consumed = false;
								}
								return consumed;
							}
						});
						// Back closes the menu and leaves the level for the main menu via
						// MainGameComponent.
						buttonBack.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								result.dismiss();
								MainGameComponent.getInstance().toMenu();
							}
						}));
						buttonOptions.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								result.dismiss();
								// Options replaces this menu; its close callback reopens this same
								// defined-level menu, so Back or B in Options returns here while
								// OK just closes Options.
								DialogManager.this.showOptions(new SuperSimpleCallback() {

									@Override
									public void execute() {
										DialogManager.this.showIngameMenuDefined(level);
									}
								});
							}
						}));
					}
					// A Back or B release closes the menu; any other key returns false so the
					// buttons keep receiving focus moves.
					result.setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {

							boolean consumed = true;

							if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B)
									&& event.getAction() == KeyEvent.ACTION_UP) {
								result.dismiss();
							} else {
								consumed = false;
							}
							return consumed;
						}
					});
					// Cancel and dismiss both unpause the game, so play resumes however the menu
					// closes, including when a button dismisses it to open another dialog.
					result.setOnCancelListener(new OnCancelListener() {

						@Override
						public void onCancel(final DialogInterface dialog) {
							StateManager.getInstance().unpauseGame();
						}
					});
					result.setOnDismissListener(new OnDismissListener() {

						@Override
						public void onDismiss(final DialogInterface dialog) {
							StateManager.getInstance().unpauseGame();
						}
					});

					return result;
				}
			};

			// The dialog shows the scroll icon, the menu title and the button legend at the
			// bottom, with the inflated layout as content.
			final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this.parentThread.getContext());
			builder.setIcon(R.drawable.icon_scroll);
			builder.setTitle(R.string.titleMenu);
			builder.setTitleFont(boldFont);
			builder.setBottom(R.string.textButtons);
			builder.setBottomFont(baseFont);
			builder.setView(layout);

			// The activity builds the dialog and then calls listener.onCreate with it.
			parentThread.getActivity().showCustomAlertDialog(builder, listener);
		}
	}

	/**
	 * In-game menu for a random level: same structure as the defined-level menu, adding Next and
	 * Solution and using a plain GamestickButtonOnKeyListener on Restart.
	 */
	private void showIngameMenuRandom(final Level level) {
		if (parentThread.getActivity().getCurrentDialog() == null || !parentThread.getActivity().getCurrentDialog().isShowing()) {

			final LayoutInflater inflater = parentThread.getActivity().getLayoutInflater();

			final View layout = inflater.inflate(R.layout.menu_ingame_random,
					(ViewGroup) parentThread.getView().findViewById(R.id.menu_ingame_layout_random));

			final Button buttonResume = (Button) layout.findViewById(R.id.menu_ingame_button_resume);
			buttonResume.setText(R.string.buttonIngameMenuResume);
			buttonResume.setTypeface(boldFont);
			buttonResume.setTextSize(FONT_SMALL_SIZE);

			final Button buttonRestart = (Button) layout.findViewById(R.id.menu_ingame_button_restart);
			buttonRestart.setText(R.string.buttonIngameMenuRestart);
			buttonRestart.setTypeface(boldFont);
			buttonRestart.setTextSize(FONT_SMALL_SIZE);

			final Button buttonNext = (Button) layout.findViewById(R.id.menu_ingame_button_next);
			buttonNext.setText(R.string.buttonIngameMenuNext);
			buttonNext.setTypeface(boldFont);
			buttonNext.setTextSize(FONT_SMALL_SIZE);

			final Button buttonSolution = (Button) layout.findViewById(R.id.menu_ingame_button_solution);
			buttonSolution.setText(R.string.buttonIngameMenuSolution);
			buttonSolution.setTypeface(boldFont);
			buttonSolution.setTextSize(FONT_SMALL_SIZE);

			final Button buttonBack = (Button) layout.findViewById(R.id.menu_ingame_button_back);
			buttonBack.setText(R.string.buttonIngameMenuBack);
			buttonBack.setTypeface(boldFont);
			buttonBack.setTextSize(FONT_SMALL_SIZE);

			final Button buttonOptions = (Button) layout.findViewById(R.id.menu_ingame_button_options);
			buttonOptions.setText(R.string.buttonIngameMenuOptions);
			buttonOptions.setTypeface(boldFont);
			buttonOptions.setTextSize(FONT_SMALL_SIZE);

			ICustomAlertDialogBuilderListener listener = new ICustomAlertDialogBuilderListener() {
				@Override
				public CustomAlertDialog onCreate(final CustomAlertDialog result) {

					if (result != null) {

						buttonResume.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								result.dismiss();
							}
						}));
						// Restart here has no L1 counter, since a Solution button is already
						// offered.
						buttonRestart.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								result.dismiss();
								LevelManager.getInstance().restartLevel();
							}
						}));
						// Next builds a new level at the current level's difficulty through
						// LevelManager.createLevel and closes the menu first.
						buttonNext.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								result.dismiss();
								LevelManager.getInstance().createLevel(level.getLevelDifficulty(), true, true);
							}
						}));
						// Solution closes the menu and asks LevelManager to show the solution of
						// the current level.
						buttonSolution.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								result.dismiss();
								LevelManager.getInstance().showSolution();
							}
						}));
						// Back closes the menu and returns to the main menu.
						buttonBack.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								result.dismiss();
								MainGameComponent.getInstance().toMenu();
							}
						}));
						buttonOptions.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								result.dismiss();
								// Closing Options with Back or B reopens this random-level menu
								// for the same level.
								DialogManager.this.showOptions(new SuperSimpleCallback() {

									@Override
									public void execute() {
										DialogManager.this.showIngameMenuRandom(level);
									}
								});
							}
						}));
					}
					// Same Back/B handling as the defined-level menu, with each key event logged.
					result.setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {

							boolean consumed = true;

							Log.d(TAG, "Key event : " + event.toString());
							if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B)
									&& event.getAction() == KeyEvent.ACTION_UP) {
								result.dismiss();
							} else {
								consumed = false;
							}
							return consumed;
						}
					});
					// Both close paths unpause the game, as in the defined-level menu.
					result.setOnCancelListener(new OnCancelListener() {

						@Override
						public void onCancel(final DialogInterface dialog) {
							StateManager.getInstance().unpauseGame();
						}
					});
					result.setOnDismissListener(new OnDismissListener() {

						@Override
						public void onDismiss(final DialogInterface dialog) {
							StateManager.getInstance().unpauseGame();
						}
					});

					return result;
				}
			};

			final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this.parentThread.getContext());

			builder.setIcon(R.drawable.icon_scroll);
			builder.setTitle(R.string.titleMenu);
			builder.setTitleFont(boldFont);
			builder.setBottom(R.string.textButtons);
			builder.setBottomFont(baseFont);

			builder.setView(layout);

			// The activity creates the dialog and calls the listener above with it.
			parentThread.getActivity().showCustomAlertDialog(builder, listener);
		}
	}

	/**
	 * Shows the level menu.
	 * 
	 */
	public void showLevelMenu() {
		if (parentThread.getActivity().getCurrentDialog() == null || !parentThread.getActivity().getCurrentDialog().isShowing()) {

			// The grid opens on the last played difficulty; a NullPointerException from
			// OptionsManager is swallowed and, like a null result, falls back to EASY.
			LevelDifficulty currentDifficulty = null;
			try {
				currentDifficulty = OptionsManager.getInstance().getLastPlayedDifficulty();
			} catch (NullPointerException e) {
			}
			if (currentDifficulty == null) {
				currentDifficulty = LevelDifficulty.EASY;
			}

			final LayoutInflater inflater = this.parentThread.getActivity().getLayoutInflater();

			final View layout = inflater.inflate(R.layout.menu_level,
					(ViewGroup) this.parentThread.getView().findViewById(R.id.menu_level_layout));

			final TextView currentView = (TextView) layout.findViewById(R.id.level_current_text);
			// Placeholder; updateLevelText replaces it as soon as the dialog is created.
			currentView.setText("-");
			currentView.setTypeface(baseFont);
			currentView.setTextSize(FONT_MIDDLE_SIZE);

			final GridView gridLevel = (GridView) layout.findViewById(R.id.menu_level_list);
			// The adapter holds the displayed difficulty: L1 and R1 change it, and updateLevelText
			// and chooseLevel read it back.
			final GridLevelAdapter gridLevelAdapter = new GridLevelAdapter(this.parentThread.getContext());
			gridLevelAdapter.setCurrentLevelDifficulty(currentDifficulty);
			gridLevel.setAdapter(gridLevelAdapter);

			final ICustomAlertDialogBuilderListener listener = new ICustomAlertDialogBuilderListener() {

				// Listener state: the created dialog for chooseLevel, the number of the locked
				// level being chosen repeatedly with its count, and the grid item under gamepad
				// focus.
				CustomAlertDialog dialog;
				int cheatIndex = 0;
				int cheatCount = 0;

				Level selectedLevel = null;

				@Override
				public CustomAlertDialog onCreate(final CustomAlertDialog result) {

					if (result != null) {

						// Kept so chooseLevel, which also runs from grid callbacks, can close the
						// dialog.
						this.dialog = result;

						// Replaces the "-" placeholder with the label for the starting difficulty.
						updateLevelText();

						// Click path: the clicked grid item is chosen directly.
						gridLevel.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
								final Level item = gridLevelAdapter.getItem(position);
								chooseLevel(item);
							}
						});

						// Selection path: focus moves only record the level, and an A release on
						// the dialog then chooses it.
						gridLevel.setOnItemSelectedListener(new OnItemSelectedListener() {

							@Override
							public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
									final long id) {
								selectedLevel = gridLevelAdapter.getItem(position);
							}

							@Override
							public void onNothingSelected(final AdapterView<?> parent) {
								// With nothing selected, an A release passes null and chooseLevel
								// does nothing.
								selectedLevel = null;
							}
						});
					}
					result.setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {

							boolean consumed = true;

							Log.d(TAG, "Key event : " + event.toString());
							// Back or B closes the level menu and goes back to the start menu.
							if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B)
									&& event.getAction() == KeyEvent.ACTION_UP) {
								result.dismiss();
								DialogManager.this.showStartMenu();
							} else {
								// An A release chooses the focused level; the event then runs into
								// the checks below and, being neither L1 nor R1, returns false.
								if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A && event.getAction() == KeyEvent.ACTION_UP) {
									chooseLevel(selectedLevel);
								}
								// L1 steps the difficulty down (HARD to NORMAL, NORMAL to EASY)
								// and leaves EASY unchanged; the label is refreshed and the key
								// consumed either way.
								if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L1 && event.getAction() == KeyEvent.ACTION_UP) {
									final LevelDifficulty diff = gridLevelAdapter.getCurrentLevelDifficulty();
									if (diff.equals(LevelDifficulty.NORMAL)) {
										gridLevelAdapter.setCurrentLevelDifficulty(LevelDifficulty.EASY);
									} else if (diff.equals(LevelDifficulty.HARD)) {
										gridLevelAdapter.setCurrentLevelDifficulty(LevelDifficulty.NORMAL);
									}
									updateLevelText();
								} else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R1 && event.getAction() == KeyEvent.ACTION_UP) {
									// R1 steps the difficulty up (EASY to NORMAL, NORMAL to HARD)
									// and leaves HARD unchanged.
									LevelDifficulty diff = gridLevelAdapter.getCurrentLevelDifficulty();
									if (diff.equals(LevelDifficulty.EASY)) {
										gridLevelAdapter.setCurrentLevelDifficulty(LevelDifficulty.NORMAL);
									} else if (diff.equals(LevelDifficulty.NORMAL)) {
										gridLevelAdapter.setCurrentLevelDifficulty(LevelDifficulty.HARD);
									}
									updateLevelText();
								} else {
									consumed = false;
								}
							}
							return consumed;
						}
					});

					return result;
				}

				// Builds the label with L1/R1 hints and blanks the hint for a direction that
				// cannot move: at EASY the left hint becomes ten spaces, at HARD the right one
				// does. At NORMAL the text is "< L1 -    " plus the difficulty's toString() plus "
				// - R1 >".
				public void updateLevelText() {
					String prefix = "< L1 -    ";
					String suffix = "    - R1 >";
					final LevelDifficulty diff = gridLevelAdapter.getCurrentLevelDifficulty();
					if (diff.equals(LevelDifficulty.EASY)) {
						prefix = "          ";
					} else if (diff.equals(LevelDifficulty.HARD)) {
						suffix = "          ";
					}
					currentView.setText(prefix + gridLevelAdapter.getCurrentLevelDifficulty().toString() + suffix);
				}

				// Available levels start directly; a random entry that is not available starts a
				// new game at the grid's difficulty. Any other locked level feeds the cheat
				// counter: choosing level 5 first records 5 and resets the count to 0, the next 20
				// choices of level 5 raise it to 20, and the 22nd calls LevelManager.cheat, then
				// reopens this menu with a new adapter. Choosing another locked level restarts the
				// count; null does nothing.
				public void chooseLevel(Level choosenLevel) {
					if (choosenLevel != null) {
						if (choosenLevel.isAvailable()) {

							MenuComponent.getInstance().startGame(choosenLevel);
							dialog.dismiss();
						} else if (choosenLevel.isRandom()) {
							MenuComponent.getInstance().startGame(gridLevelAdapter.getCurrentLevelDifficulty());
							dialog.dismiss();
						} else {

							// cheatIndex starts at 0, so a first choice of a locked level numbered
							// 0 goes straight to counting.
							if (cheatIndex != choosenLevel.getLevelNumber()) {
								cheatCount = 0;
								cheatIndex = choosenLevel.getLevelNumber();
							} else if (cheatCount < CHEAT_COUNT) {
								cheatCount++;
							} else {
								LevelManager.getInstance().cheat(gridLevelAdapter.getCurrentLevelDifficulty(), choosenLevel.getLevelNumber());
								dialog.dismiss();
								DialogManager.this.showLevelMenu();
							}
						}
					}
				}
			};

			// The dialog uses the map icon, the level title and the button legend.
			final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this.parentThread.getContext());
			builder.setView(layout);
			builder.setIcon(R.drawable.icon_map);
			builder.setTitle(R.string.titleLevel);
			builder.setTitleFont(boldFont);
			builder.setBottom(R.string.textButtons);
			builder.setBottomFont(baseFont);

			parentThread.getActivity().showCustomAlertDialog(builder, listener);
		}
	}

	/**
	 * Shows a Help dialog.
	 */
	public void showHelp(final SuperSimpleCallback closeCallback) {
		// Help is built on the UI thread: the activity runs this runnable, which calls the private
		// overload with build set to true.
		IInvokeOnUIThread exec = new IInvokeOnUIThread() {

			@Override
			public void exec(String[] params) {
				showHelp(true, closeCallback);
			}
		};
		// No parameters are passed to the runnable.
		parentThread.getActivity().invokeOnUithread(exec, null);
	}

	/**
	 * Shows a Help dialog.
	 * 
	 * @param build
	 *            on the UI thread.
	 */
	private void showHelp(final boolean build, final SuperSimpleCallback closeCallback) {
		// With build false the request is posted again through the public overload; with true, as
		// passed by the UI-thread runnable, the dialog is built directly.
		if (!build) {
			showHelp(closeCallback);
		} else if (parentThread.getActivity().getCurrentDialog() == null || !parentThread.getActivity().getCurrentDialog().isShowing()) {
			final LayoutInflater inflater = parentThread.getActivity().getLayoutInflater();

			inflater.inflate(R.layout.menu_help,
					(ViewGroup) parentThread.getView().findViewById(R.id.menu_ingame_layout_random));

			// The inflated help layout is cast to WebView and becomes the whole content of the
			// dialog.
			final WebView webview = (WebView) inflater.inflate(R.layout.menu_help,
					(ViewGroup) this.parentThread.getView().findViewById(R.id.help_view));

			final ICustomAlertDialogBuilderListener listener = new ICustomAlertDialogBuilderListener() {
				@Override
				public CustomAlertDialog onCreate(final CustomAlertDialog result) {

					if (result != null) {
						// The page loads once the dialog exists, preferring a language-prefixed
						// help.html from the assets.
						webview.loadUrl(getLocalizedAssetUrl("help.html"));
					}
					result.setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {

							boolean consumed = true;

							Log.d(TAG, "Key event : " + event.toString());
							if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B)
									&& event.getAction() == KeyEvent.ACTION_UP) {
								result.dismiss();
								// Back or B hands control to the caller's callback, for example
								// the start menu reopening itself; with a null callback the dialog
								// just closes.
								if (closeCallback != null) {
									closeCallback.execute();
								}
							} else {
								consumed = false;
							}
							return consumed;
						}
					});

					return result;
				}
			};

			// Help uses the book icon and a legend for the B button only, since B is its sole
			// action.
			final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this.parentThread.getContext());

			builder.setIcon(R.drawable.icon_book01);
			builder.setTitle(R.string.titleHelp);
			builder.setTitleFont(boldFont);
			builder.setBottom(R.string.textButtonB);
			builder.setBottomFont(baseFont);

			builder.setView(webview);

			parentThread.getActivity().showCustomAlertDialog(builder, listener);
		}
	}

	/**
	 * Shows an About dialog.
	 */
	public void showAbout() {
		// Same UI-thread posting as showHelp, without a close callback.
		IInvokeOnUIThread exec = new IInvokeOnUIThread() {

			@Override
			public void exec(String[] params) {
				showAbout(true);
			}
		};
		parentThread.getActivity().invokeOnUithread(exec, null);
	}

	/**
	 * Shows an About dialog.
	 * 
	 * @param build
	 *            on the UI thread.
	 */
	private void showAbout(final boolean build) {
		// build false re-posts through the public overload; true builds the dialog here on the UI
		// thread.
		if (!build) {
			showAbout();
		} else if (parentThread.getActivity().getCurrentDialog() == null || !parentThread.getActivity().getCurrentDialog().isShowing()) {
			final LayoutInflater inflater = parentThread.getActivity().getLayoutInflater();

			// The about page reuses the help WebView layout.
			final WebView webview = (WebView) inflater.inflate(R.layout.menu_help,
					(ViewGroup) this.parentThread.getView().findViewById(R.id.help_view));

			final ICustomAlertDialogBuilderListener listener = new ICustomAlertDialogBuilderListener() {
				@Override
				public CustomAlertDialog onCreate(final CustomAlertDialog result) {

					if (result != null) {
						// Loads a language-prefixed about.html when the assets contain one, else
						// the generic file.
						webview.loadUrl(getLocalizedAssetUrl("about.html"));
					}
					result.setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {

							boolean consumed = true;

							Log.d(TAG, "Key event : " + event.toString());
							if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B)
									&& event.getAction() == KeyEvent.ACTION_UP) {
								result.dismiss();
								// About has no callback parameter, so Back or B returns to the
								// start menu.
								DialogManager.this.showStartMenu();
							} else {
								consumed = false;
							}
							return consumed;
						}
					});

					return result;
				}
			};

			final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this.parentThread.getContext());

			builder.setIcon(R.drawable.icon_scroll02);
			builder.setTitle(R.string.titleAbout);
			builder.setTitleFont(boldFont);
			builder.setBottom(R.string.textButtonB);
			builder.setBottomFont(baseFont);

			builder.setView(webview);

			parentThread.getActivity().showCustomAlertDialog(builder, listener);
		}
	}

	/**
	 * Shows an option dialog.
	 */
	public void showOptions(final SuperSimpleCallback closeCallback) {
		if (parentThread.getActivity().getCurrentDialog() == null || !parentThread.getActivity().getCurrentDialog().isShowing()) {

			final LayoutInflater inflater = parentThread.getActivity().getLayoutInflater();

			final View layout = inflater.inflate(R.layout.menu_options,
					(ViewGroup) parentThread.getView().findViewById(R.id.menu_options_layout));

			// Checkbox states are loaded from OptionsManager before onCreate attaches the change
			// listeners, so setting them here triggers no saving or sound changes.
			final OptionsManager optionsManager = OptionsManager.getInstance();

			final CheckBox checkMusic = (CheckBox) layout.findViewById(R.id.menu_options_checkbox_music);
			checkMusic.setChecked(optionsManager.getMusic());
			checkMusic.setTypeface(baseFont);
			checkMusic.setTextSize(FONT_SMALL_SIZE);
			// Each label is " - " followed by the resource text.
			checkMusic.setText(" - " + this.parentThread.getContext().getResources().getText(R.string.checkMusic));
			final CheckBox checkSound = (CheckBox) layout.findViewById(R.id.menu_options_checkbox_sound);
			checkSound.setChecked(optionsManager.getSound());
			checkSound.setTypeface(baseFont);
			checkSound.setTextSize(FONT_SMALL_SIZE);
			checkSound.setText(" - " + this.parentThread.getContext().getResources().getText(R.string.checkSounds));

			final ImageButton characButton = (ImageButton) layout.findViewById(R.id.menu_options_change_charac);
			// The button image is a fixed drawable, independent of the character saved in
			// OptionsManager.
			characButton.setImageResource(R.drawable.people_hero_man_1);

			final Button buttonOk = (Button) layout.findViewById(R.id.menu_options_button_ok);
			buttonOk.setText(R.string.buttonOk);
			buttonOk.setTypeface(baseFont);
			buttonOk.setTextSize(FONT_SMALL_SIZE);

			final CheckBox checkArrows = (CheckBox) layout.findViewById(R.id.menu_options_checkbox_arrows);
			checkArrows.setChecked(optionsManager.getArrows());
			checkArrows.setTypeface(baseFont);
			checkArrows.setTextSize(FONT_SMALL_SIZE);
			checkArrows.setText(" - " + this.parentThread.getContext().getResources().getText(R.string.checkArrows));

			final ICustomAlertDialogBuilderListener listener = new ICustomAlertDialogBuilderListener() {
				@Override
				public CustomAlertDialog onCreate(final CustomAlertDialog result) {

					if (result != null) {
						// Gamepad activation toggles the box, which fires the checked-change
						// listener below that saves and applies the option.
						checkMusic.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								checkMusic.setChecked(!checkMusic.isChecked());
							}
						}));
						checkMusic.setOnCheckedChangeListener(new OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
								// Saves the choice and updates SoundMusicManager; turning music on
								// starts menu music when the state is MENU and otherwise the
								// current level's music through LevelManager, while turning it off
								// stops the music.
								optionsManager.setMusic(isChecked);
								final SoundMusicManager soundManager = SoundMusicManager.getInstance(DialogManager.this.parentThread);
								soundManager.setPlayMusic(isChecked);
								if (isChecked) {
									if (StateGame.MENU.equals(StateManager.getInstance().getCurrentState())) {
										SoundMusicManager.getInstance(DialogManager.this.parentThread).play(R.raw.music_menu, true, false);
									} else {
										LevelManager.getInstance().playMusic();
									}
								} else {
									SoundMusicManager.getInstance(DialogManager.this.parentThread).stopMusic(false);
								}
							}
						});
						// Focused text turns yellow and goes back to white on focus loss, so
						// gamepad focus is visible.
						checkMusic.setOnFocusChangeListener(new OnFocusChangeListener() {

							@Override
							public void onFocusChange(final View v, final boolean hasFocus) {
								// change text color
								checkMusic.setTextColor(hasFocus ? Color.YELLOW : Color.WHITE);
							}
						});
						// Same toggle-on-activation pattern as the music box.
						checkSound.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								checkSound.setChecked(!checkSound.isChecked());
							}
						}));
						checkSound.setOnCheckedChangeListener(new OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
								// Turning sounds off also stops any sound already playing; turning
								// them on only re-enables playback.
								optionsManager.setSound(isChecked);
								final SoundMusicManager soundManager = SoundMusicManager.getInstance(DialogManager.this.parentThread);
								soundManager.setPlaySounds(isChecked);
								if (!isChecked) {
									SoundMusicManager.getInstance(DialogManager.this.parentThread).stopSound();
								}
							}
						});
						checkSound.setOnFocusChangeListener(new OnFocusChangeListener() {

							@Override
							public void onFocusChange(final View v, final boolean hasFocus) {
								// change text color
								checkSound.setTextColor(hasFocus ? Color.YELLOW : Color.WHITE);
							}
						});
						// Same toggle-on-activation pattern for the arrows option.
						checkArrows.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								checkArrows.setChecked(!checkArrows.isChecked());
							}
						}));
						checkArrows.setOnCheckedChangeListener(new OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
								// The arrows setting is only saved to OptionsManager here.
								optionsManager.setArrows(isChecked);
							}
						});
						checkArrows.setOnFocusChangeListener(new OnFocusChangeListener() {

							@Override
							public void onFocusChange(final View v, final boolean hasFocus) {
								// change text color
								checkArrows.setTextColor(hasFocus ? Color.YELLOW : Color.WHITE);
							}
						});
						// Opens the character menu without starting a game; when that menu
						// finishes it reopens Options with the same closeCallback, so the outer
						// return path is kept.
						characButton.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								result.dismiss();
								DialogManager.getInstance().showCharacMenu(false, new SuperSimpleCallback() {

									@Override
									public void execute() {
										DialogManager.this.showOptions(closeCallback);
									}
								});
							}
						}));
						// OK only dismisses: unlike Back or B it does not run closeCallback, so
						// the calling dialog is not reopened, though the dismiss listener still
						// unpauses.
						buttonOk.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								result.dismiss();
							}
						}));
						// Options can be opened from the in-game menus, so closing it by cancel or
						// dismiss unpauses the game.
						result.setOnCancelListener(new OnCancelListener() {

							@Override
							public void onCancel(final DialogInterface dialog) {
								StateManager.getInstance().unpauseGame();
							}
						});
						result.setOnDismissListener(new OnDismissListener() {

							@Override
							public void onDismiss(final DialogInterface dialog) {
								StateManager.getInstance().unpauseGame();
							}
						});
					}
					// Back or B closes Options and then runs closeCallback, which reopens
					// whichever menu opened it.
					result.setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
							boolean consumed = true;
							Log.d(TAG, "Key event : " + event.toString());
							if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B)
									&& event.getAction() == KeyEvent.ACTION_UP) {
								result.dismiss();
								if (closeCallback != null) {
									closeCallback.execute();
								}
							} else {
								consumed = false;
							}
							return consumed;
						}
					});

					return result;
				}
			};

			final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this.parentThread.getContext());

			// Options uses the hat icon and reuses the in-game Options string as title.
			builder.setIcon(R.drawable.icon_hat02);
			builder.setTitle(R.string.buttonIngameMenuOptions);
			builder.setTitleFont(boldFont);
			builder.setBottom(R.string.textButtons);
			builder.setBottomFont(baseFont);

			builder.setView(layout);

			parentThread.getActivity().showCustomAlertDialog(builder, listener);
		}
	}

	/**
	 * Shows the a menu to choose the character.
	 * 
	 * @param startRightAway
	 *            if true, start the game right after choosing the character.
	 * @param closeCallback
	 *            the callback to execute when the dialog is closed.
	 */
	public void showCharacMenu(final boolean startRightAway, final SuperSimpleCallback closeCallback) {
		if (parentThread.getActivity().getCurrentDialog() == null || !parentThread.getActivity().getCurrentDialog().isShowing()) {

			final LayoutInflater inflater = this.parentThread.getActivity().getLayoutInflater();

			final View layout = inflater.inflate(R.layout.menu_charac,
					(ViewGroup) this.parentThread.getView().findViewById(R.id.menu_charac_layout));

			// Grid of character textures; the listener tracks the focused entry and saves it on
			// click or on an A release.
			final GridView gridCharac = (GridView) layout.findViewById(R.id.menu_charac_list);
			final GridCharacAdapter gridCharacAdapter = new GridCharacAdapter(this.parentThread.getContext());
			gridCharac.setAdapter(gridCharacAdapter);

			final ICustomAlertDialogBuilderListener listener = new ICustomAlertDialogBuilderListener() {

				CustomAlertDialog dialog;
				// Texture name of the entry under focus or last clicked; null while the grid has
				// no selection.
				String selectedCharac = null;

				@Override
				public CustomAlertDialog onCreate(final CustomAlertDialog result) {

					if (result != null) {

						this.dialog = result;

						gridCharac.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
								// A click both records the entry and applies it immediately.
								selectedCharac = gridCharacAdapter.getItem(position);
								selectCharac();
							}
						});

						gridCharac.setOnItemSelectedListener(new OnItemSelectedListener() {

							@Override
							public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
									final long id) {
								selectedCharac = gridCharacAdapter.getItem(position);
							}

							@Override
							public void onNothingSelected(final AdapterView<?> parent) {
								selectedCharac = null;
							}
						});

						// Preselects the adapter's indexToSelect entry so gamepad focus starts
						// there.
						gridCharac.setSelection(gridCharacAdapter.indexToSelect);

						result.setOnCancelListener(new OnCancelListener() {

							@Override
							public void onCancel(final DialogInterface dialog) {
								// Cancelling keeps a character saved: a null or empty value is
								// replaced by HeroManager.TEXTURE_HERO_DEFAULT, and when
								// startRightAway is true the game then continues as after a
								// selection.
								if (OptionsManager.getInstance().getCharac() == null || OptionsManager.getInstance().getCharac().length() == 0) {
									OptionsManager.getInstance().setCharac(HeroManager.TEXTURE_HERO_DEFAULT);
								}
								if (startRightAway) {
									MenuComponent.getInstance().continueGame();
								}
							}
						});

						result.setOnKeyListener(new OnKeyListener() {

							@Override
							public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {

								boolean consumed = true;

								Log.d(TAG, "Key event : " + event.toString());
								// Back or B closes and runs closeCallback; this path writes no
								// default character and ignores startRightAway.
								if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B)
										&& event.getAction() == KeyEvent.ACTION_UP) {
									result.dismiss();
									if (closeCallback != null) {
										closeCallback.execute();
									}
								} else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A && event.getAction() == KeyEvent.ACTION_UP) {
									// An A release applies whatever entry is focused.
									selectCharac();
								} else {
									consumed = false;
								}
								return consumed;
							}
						});
					}

					return result;
				}

				// Saves the selection if there is one, refreshes hero textures only when
				// HeroManager has a hero, then closes in every case; afterwards it continues the
				// game when startRightAway is true, else runs closeCallback. With nothing selected
				// the saved character stays unchanged but the dialog still closes and moves on.
				public void selectCharac() {
					if (selectedCharac != null) {
						OptionsManager.getInstance().setCharac(selectedCharac);
						if (HeroManager.getInstance() != null && HeroManager.getInstance().getHero() != null) {
							HeroManager.getInstance().setHeroTextures();
						}
					}
					dialog.dismiss();
					if (startRightAway) {
						MenuComponent.getInstance().continueGame();
					} else {
						if (closeCallback != null) {
							closeCallback.execute();
						}
					}
				}
			};
			// The character picker uses the buff icon and the character title.
			final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this.parentThread.getContext());
			builder.setView(layout);
			builder.setIcon(R.drawable.icon_buff04);
			builder.setTitle(R.string.titleCharac);
			builder.setTitleFont(boldFont);
			builder.setBottom(R.string.textButtons);
			builder.setBottomFont(baseFont);

			parentThread.getActivity().showCustomAlertDialog(builder, listener);
		}
	}

	/**
	 * Shows the hint.
	 */
	public void showHint() {
		if (parentThread.getActivity().getCurrentDialog() == null || !parentThread.getActivity().getCurrentDialog().isShowing()) {

			final LayoutInflater inflater = parentThread.getActivity().getLayoutInflater();

			final View layout = inflater
					.inflate(R.layout.prompt, (ViewGroup) parentThread.getView().findViewById(R.id.menu_prompt));

			// Prompt layout shared with the unlock and quit prompts: one text and Yes/No buttons.
			final TextView hintText = (TextView) layout.findViewById(R.id.prompt_text);
			hintText.setText(R.string.textHint);
			hintText.setTypeface(baseFont);
			hintText.setTextSize(FONT_MIDDLE_SIZE);

			final Button buttonYes = (Button) layout.findViewById(R.id.menu_button_yes);
			buttonYes.setText(R.string.buttonMenuYes);
			buttonYes.setTypeface(boldFont);
			buttonYes.setTextSize(FONT_SMALL_SIZE);

			final Button buttonNo = (Button) layout.findViewById(R.id.menu_button_no);
			buttonNo.setText(R.string.buttonMenuNo);
			buttonNo.setTypeface(boldFont);
			buttonNo.setTextSize(FONT_SMALL_SIZE);

			final ICustomAlertDialogBuilderListener listener = new ICustomAlertDialogBuilderListener() {
				@Override
				public CustomAlertDialog onCreate(final CustomAlertDialog result) {

					// Opening this prompt marks the first-launch hint as shown, whatever button is
					// then pressed.
					OptionsManager.getInstance().setFirstLaunchHintShown();

					if (result != null) {

						buttonYes.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								result.dismiss();
								// Yes opens help with no close callback, so Back or B in help just
								// closes it.
								DialogManager.this.showHelp(null);
							}
						}));

						buttonNo.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								result.dismiss();
							}
						}));
					}

					result.setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {

							boolean consumed = true;

							Log.d(TAG, "Key event : " + event.toString());
							// Back or B closes the prompt with no follow-up, like No.
							if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B)
									&& event.getAction() == KeyEvent.ACTION_UP) {
								result.dismiss();
							} else {
								consumed = false;
							}
							return consumed;
						}
					});

					return result;
				}
			};

			final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this.parentThread.getContext());

			builder.setIcon(R.drawable.icon_scroll02);
			builder.setTitle(R.string.titleHelp);
			builder.setTitleFont(boldFont);
			builder.setBottom(R.string.textButtons);
			builder.setBottomFont(baseFont);

			builder.setView(layout);

			parentThread.getActivity().showCustomAlertDialog(builder, listener);
		}
	}

	/**
	 * Shows information about earning random levels.
	 * 
	 * @param levelDifficulty
	 *            current level difficulty.
	 */
	public void showRandomUnlocking(final LevelDifficulty levelDifficulty) {
		if (parentThread.getActivity().getCurrentDialog() == null || !parentThread.getActivity().getCurrentDialog().isShowing()) {

			final LayoutInflater inflater = parentThread.getActivity().getLayoutInflater();

			final View layout = inflater
					.inflate(R.layout.prompt, (ViewGroup) parentThread.getView().findViewById(R.id.menu_prompt));

			final TextView hintText = (TextView) layout.findViewById(R.id.prompt_text);
			// Same prompt layout, with the unlock text and a congratulation title.
			hintText.setText(R.string.textUnlock);
			hintText.setTypeface(baseFont);
			hintText.setTextSize(FONT_MIDDLE_SIZE);

			final Button buttonYes = (Button) layout.findViewById(R.id.menu_button_yes);
			buttonYes.setText(R.string.buttonMenuYes);
			buttonYes.setTypeface(boldFont);
			buttonYes.setTextSize(FONT_SMALL_SIZE);

			final Button buttonNo = (Button) layout.findViewById(R.id.menu_button_no);
			buttonNo.setText(R.string.buttonMenuNo);
			buttonNo.setTypeface(boldFont);
			buttonNo.setTextSize(FONT_SMALL_SIZE);

			final ICustomAlertDialogBuilderListener listener = new ICustomAlertDialogBuilderListener() {
				@Override
				public CustomAlertDialog onCreate(final CustomAlertDialog result) {

					// Every prompt dialog sets the first-launch hint flag when created, this one
					// included.
					OptionsManager.getInstance().setFirstLaunchHintShown();

					if (result != null) {

						buttonYes.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								result.dismiss();
								// Yes creates a new level at the given difficulty through
								// LevelManager.createLevel.
								LevelManager.getInstance().createLevel(levelDifficulty, true, true);
							}
						}));

						buttonNo.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								result.dismiss();
								// No goes back to the main menu, while Back or B below only closes
								// the prompt.
								MainGameComponent.getInstance().toMenu();
							}
						}));
					}

					result.setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {

							boolean consumed = true;

							Log.d(TAG, "Key event : " + event.toString());
							if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B)
									&& event.getAction() == KeyEvent.ACTION_UP) {
								result.dismiss();
							} else {
								consumed = false;
							}
							return consumed;
						}
					});

					return result;
				}
			};

			final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this.parentThread.getContext());
			builder.setIcon(R.drawable.icon_light02);
			builder.setTitle(R.string.titleCongratulation);
			builder.setTitleFont(boldFont);
			builder.setBottom(R.string.textButtons);
			builder.setBottomFont(baseFont);

			builder.setView(layout);

			parentThread.getActivity().showCustomAlertDialog(builder, listener);
		}
	}

	/**
	 * Shows information about unlocking character skins.
	 */
	public void showCharacUnlocking() {
		if (parentThread.getActivity().getCurrentDialog() == null || !parentThread.getActivity().getCurrentDialog().isShowing()) {

			final LayoutInflater inflater = this.parentThread.getActivity().getLayoutInflater();

			final View layout = inflater
					.inflate(R.layout.prompt, (ViewGroup) this.parentThread.getView().findViewById(R.id.menu_prompt));

			final TextView hintText = (TextView) layout.findViewById(R.id.prompt_text);
			// Same prompt layout, announcing a character unlock.
			hintText.setText(R.string.textUnlockCharac);
			hintText.setTextSize(FONT_MIDDLE_SIZE);
			hintText.setTypeface(baseFont);

			final Button buttonYes = (Button) layout.findViewById(R.id.menu_button_yes);
			buttonYes.setText(R.string.buttonMenuYes);
			buttonYes.setTypeface(boldFont);
			buttonYes.setTextSize(FONT_SMALL_SIZE);

			final Button buttonNo = (Button) layout.findViewById(R.id.menu_button_no);
			buttonNo.setText(R.string.buttonMenuNo);
			buttonNo.setTypeface(boldFont);
			buttonNo.setTextSize(FONT_SMALL_SIZE);

			final ICustomAlertDialogBuilderListener listener = new ICustomAlertDialogBuilderListener() {
				@Override
				public CustomAlertDialog onCreate(final CustomAlertDialog result) {

					OptionsManager.getInstance().setFirstLaunchHintShown();

					if (result != null) {

						buttonYes.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								result.dismiss();
								// Yes opens the character menu without starting a game and without
								// a return callback.
								DialogManager.this.showCharacMenu(false, null);
							}
						}));

						buttonNo.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								// No only closes the prompt.
								result.dismiss();
							}
						}));
					}

					result.setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {

							boolean consumed = true;

							Log.d(TAG, "Key event : " + event.toString());
							if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B)
									&& event.getAction() == KeyEvent.ACTION_UP) {
								result.dismiss();
							} else {
								consumed = false;
							}
							return consumed;
						}
					});

					return result;
				}
			};

			final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this.parentThread.getContext());
			builder.setIcon(R.drawable.icon_light02);
			builder.setTitle(R.string.titleCongratulation);
			builder.setTitleFont(boldFont);
			builder.setBottom(R.string.textButtons);
			builder.setBottomFont(baseFont);

			builder.setView(layout);

			parentThread.getActivity().showCustomAlertDialog(builder, listener);
		}
	}

	/**
	 * Shows the start screen.
	 */
	public void showStartMenu() {
		if (parentThread.getActivity().getCurrentDialog() == null || !parentThread.getActivity().getCurrentDialog().isShowing()) {

			final LayoutInflater inflater = this.parentThread.getActivity().getLayoutInflater();

			final View layout = inflater.inflate(R.layout.menu_start,
					(ViewGroup) this.parentThread.getView().findViewById(R.id.menu_start));

			final Button buttonStart = (Button) layout.findViewById(R.id.menu_start_button_start);
			// Progress above zero on EASY relabels Start as Continue and enables Choose; with no
			// progress Choose stays disabled.
			if (LevelManager.getInstance().getProgress(LevelDifficulty.EASY) > 0) {
				buttonStart.setText(R.string.buttonContinue);
			} else {
				buttonStart.setText(R.string.buttonStart);
			}
			buttonStart.setTypeface(boldFont);
			buttonStart.setTextSize(FONT_SMALL_SIZE);

			final Button buttonChoose = (Button) layout.findViewById(R.id.menu_start_button_choose);
			buttonChoose.setText(R.string.buttonChoose);
			buttonChoose.setTypeface(boldFont);
			buttonChoose.setTextSize(FONT_SMALL_SIZE);
			buttonChoose.setEnabled(LevelManager.getInstance().getProgress(LevelDifficulty.EASY) > 0);

			final Button buttonOptions = (Button) layout.findViewById(R.id.menu_start_button_options);
			buttonOptions.setText(R.string.buttonOptions);
			buttonOptions.setTypeface(boldFont);
			buttonOptions.setTextSize(FONT_SMALL_SIZE);

			final Button buttonHelp = (Button) layout.findViewById(R.id.menu_start_button_help);
			buttonHelp.setText(R.string.buttonHelp);
			buttonHelp.setTypeface(boldFont);
			buttonHelp.setTextSize(FONT_SMALL_SIZE);

			final Button buttonAbout = (Button) layout.findViewById(R.id.menu_start_button_about);
			buttonAbout.setText(R.string.buttonAbout);
			buttonAbout.setTypeface(boldFont);
			buttonAbout.setTextSize(FONT_SMALL_SIZE);

			final Button buttonQuit = (Button) layout.findViewById(R.id.menu_start_button_quit);
			buttonQuit.setText(R.string.buttonQuit);
			buttonQuit.setTypeface(boldFont);
			buttonQuit.setTextSize(FONT_SMALL_SIZE);

			final ICustomAlertDialogBuilderListener listener = new ICustomAlertDialogBuilderListener() {
				@Override
				public CustomAlertDialog onCreate(final CustomAlertDialog result) {

					if (result != null) {

						buttonStart.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								result.dismiss();
								// With progress but no saved character, the character menu opens
								// first and starts the game on selection, and its Back or B
								// returns here; with a saved character, or with no progress at
								// all, the game continues directly.
								if (LevelManager.getInstance().getProgress(LevelDifficulty.EASY) > 0) {
									if (OptionsManager.getInstance().getCharac() == null) {
										DialogManager.getInstance().showCharacMenu(true, new SuperSimpleCallback() {

											@Override
											public void execute() {
												DialogManager.this.showStartMenu();
											}
										});
									} else {
										MenuComponent.getInstance().continueGame();
									}
								} else {
									MenuComponent.getInstance().continueGame();
								}
							}
						}));
						buttonChoose.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								result.dismiss();
								// Choose also needs a character: when none is saved the character
								// menu opens with startRightAway true, so a selection continues
								// the game instead of opening the level menu.
								if (OptionsManager.getInstance().getCharac() == null) {
									DialogManager.getInstance().showCharacMenu(true, new SuperSimpleCallback() {

										@Override
										public void execute() {
											DialogManager.this.showStartMenu();
										}
									});
								} else {
									DialogManager.getInstance().showLevelMenu();
								}
							}
						}));
						// Options, Help and Quit reopen this start menu when closed with Back or B
						// (or No for Quit); About reopens it by itself.
						buttonOptions.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								result.dismiss();
								DialogManager.getInstance().showOptions(new SuperSimpleCallback() {

									@Override
									public void execute() {
										DialogManager.this.showStartMenu();
									}
								});
							}
						}));
						buttonHelp.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								result.dismiss();
								DialogManager.getInstance().showHelp(new SuperSimpleCallback() {

									@Override
									public void execute() {
										DialogManager.this.showStartMenu();
									}
								});
							}
						}));
						buttonAbout.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								result.dismiss();
								// About takes no callback; it returns to the start menu on its
								// own.
								DialogManager.getInstance().showAbout();
							}
						}));
						buttonQuit.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								result.dismiss();
								DialogManager.this.showQuit(new SuperSimpleCallback() {

									@Override
									public void execute() {
										DialogManager.this.showStartMenu();
									}
								});
							}
						}));

						result.setOnKeyListener(new OnKeyListener() {

							@Override
							public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {

								boolean consumed = true;

								Log.d(TAG, "Key event : " + event.toString());
								// A Start, B or Back release closes the start menu with no
								// follow-up dialog; START and B are matched on the keyCode
								// argument, Back on the event's key code.
								if ((keyCode == KeyEvent.KEYCODE_BUTTON_START || keyCode == KeyEvent.KEYCODE_BUTTON_B || event.getKeyCode() == KeyEvent.KEYCODE_BACK)
										&& event.getAction() == KeyEvent.ACTION_UP) {
									result.dismiss();
								} else {
									consumed = false;
								}
								return consumed;
							}
						});

						// Gives the first button focus so gamepad navigation begins at Start or
						// Continue.
						buttonStart.requestFocus();
					}

					return result;
				}
			};

			final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this.parentThread.getContext());
			builder.setIcon(R.drawable.icon_scroll);
			// The title string is resolved here through the context rather than passed as a
			// resource id.
			builder.setTitle(this.parentThread.getContext().getString(R.string.titleMenu));
			builder.setTitleFont(boldFont);
			builder.setBottom(R.string.textButtons);
			builder.setBottomFont(baseFont);

			builder.setView(layout);

			parentThread.getActivity().showCustomAlertDialog(builder, listener);
		}
	}

	/**
	 * Shows the quit screen.
	 */
	public void showQuit(final SuperSimpleCallback closeCallback) {
		if (this.parentThread.getActivity().getCurrentDialog() == null || !this.parentThread.getActivity().getCurrentDialog().isShowing()) {

			final LayoutInflater inflater = parentThread.getActivity().getLayoutInflater();

			final View layout = inflater
					.inflate(R.layout.prompt, (ViewGroup) parentThread.getView().findViewById(R.id.menu_prompt));

			final TextView hintText = (TextView) layout.findViewById(R.id.prompt_text);
			hintText.setText(R.string.textQuit);
			hintText.setTypeface(baseFont);
			hintText.setTextSize(FONT_MIDDLE_SIZE);

			final Button buttonYes = (Button) layout.findViewById(R.id.menu_button_yes);
			buttonYes.setText(R.string.buttonMenuYes);
			buttonYes.setTypeface(boldFont);
			buttonYes.setTextSize(FONT_SMALL_SIZE);

			final Button buttonNo = (Button) layout.findViewById(R.id.menu_button_no);
			buttonNo.setText(R.string.buttonMenuNo);
			buttonNo.setTypeface(boldFont);
			buttonNo.setTextSize(FONT_SMALL_SIZE);

			final ICustomAlertDialogBuilderListener listener = new ICustomAlertDialogBuilderListener() {
				@Override
				public CustomAlertDialog onCreate(final CustomAlertDialog result) {

					// Creating the quit prompt also sets the first-launch hint flag.
					OptionsManager.getInstance().setFirstLaunchHintShown();

					if (result != null) {

						buttonYes.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								result.dismiss();
								// The wipe-on-exit flag is set on the parent thread before
								// MenuComponent.quit runs, so it is already in place when quitting
								// starts.
								DialogManager.this.parentThread.setWipeOnExit(true);
								MenuComponent.getInstance().quit();
							}
						}));

						buttonNo.setOnKeyListener(new GamestickButtonOnKeyListener(new SuperSimpleCallback() {

							@Override
							public void execute() {
								result.dismiss();
								// No and Back/B both return through closeCallback, which reopens
								// the start menu when called from there.
								if (closeCallback != null) {
									closeCallback.execute();
								}
							}
						}));
					}

					result.setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {

							boolean consumed = true;

							Log.d(TAG, "Key event : " + event.toString());
							if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B)
									&& event.getAction() == KeyEvent.ACTION_UP) {
								result.dismiss();
								if (closeCallback != null) {
									closeCallback.execute();
								}
							} else {
								consumed = false;
							}
							return consumed;
						}
					});

					return result;
				}
			};

			final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this.parentThread.getContext());

			builder.setIcon(R.drawable.icon_scroll02);
			builder.setTitle(R.string.titleQuit);
			builder.setTitleFont(boldFont);
			builder.setBottom(R.string.textButtons);
			builder.setBottomFont(baseFont);

			builder.setView(layout);

			parentThread.getActivity().showCustomAlertDialog(builder, listener);
		}
	}

	/**
	 * Finds if a given asset file exists for the current locale.
	 * 
	 * If so, returns url to this file.
	 * 
	 * Else, returns generic file.
	 */
	public String getLocalizedAssetUrl(final String filename) {
		// Only the language code is used: a locale of fr_FR gives "fr", so help.html is looked up
		// as "fr-help.html".
		final String loc = Locale.getDefault().getLanguage();
		final String path = loc + "-" + filename;
		try {
			final String[] assets = this.parentThread.getContext().getAssets().list("");
			for (int i = 0; i < assets.length; i++) {
				if (path.equals(assets[i])) {
					return assetPath + path;
				}
			}
		} catch (Exception e) {
			// generic file
		}
		return assetPath + filename;
	}
}
