/*
 * Shows the in-game options popup: a RecyclerView of menu items inside a MenuLayout that can be
 * shown next to a view and hidden. A click hides the menu, updates any toggle state, logs an
 * analytics event and passes the item's ExitAction to the hosting activity when it implements
 * GameOptionsListener. The ghost-image and preview flags live only in this fragment, while magic
 * zoom is stored in AppPreferences. showMenuAt rebuilds the item list on each call so the labels
 * match the current toggles, and it does nothing until onCreateView has created the views.
 */
package app.menu.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppPreferences;
import app.util.Utility;

import analytics.Analytics;

import menu.ExitAction;
import menu.GameOptionsListener;
import menu.MenuAdapter;
import menu.MenuCallback;
import menu.MenuItem;

import java.util.ArrayList;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuLayout;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CustomLinearLayoutManager;

public class GameOptionsFragment extends Fragment implements MenuCallback {
  private MenuLayout menuLayout;
  private RecyclerView itemsList;
  private MenuAdapter adapter;
  private GameOptionsListener listener;
  private boolean startFlag = false;
  /**
   * Starts false and is not persisted; the toggle flips it and resetGhostImage clears it.
   */
  private boolean ghostImageOn = false;
  private boolean previewImageOn = false;

  private void initViews(View view) {
    menuLayout = view.findViewById(R.id.menuLayout);
    itemsList = view.findViewById(R.id.menuItemsList);

    CustomLinearLayoutManager layoutManager =
        new CustomLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    itemsList.setLayoutManager(layoutManager);
    // Changes to the items never resize the RecyclerView itself.
    itemsList.setHasFixedSize(true);

    // Adapter setup
    ArrayList<MenuItem> homeElementList = buildOptionItems();

    adapter = new MenuAdapter(homeElementList, getContext(), this);
    itemsList.setAdapter(adapter);
  }

  /**
   * A new list is built on every call. The three toggles pass both on and off labels and icons
   * plus their current state, and the action-only items use the three-argument constructor. Magic
   * zoom defaults to on when nothing is stored.
   */
  private ArrayList<MenuItem> buildOptionItems() {
    boolean isInGameMagicZoomOn =
        AppPreferences.getInstance(getContext()).getBoolean("isInGameMagicZoomOn", true);
    ArrayList<MenuItem> optionsList = new ArrayList<>();
    optionsList.add(
        new MenuItem(
            ExitAction.GHOST_IMAGE,
            R.string.ghost_image_on,
            R.drawable.ic_wallpaper_white_48dp,
            R.string.ghost_image_off,
            R.drawable.ic_crop_din_white_48dp,
            ghostImageOn));
    optionsList.add(
        new MenuItem(
            ExitAction.PREVIEW_IMAGE,
            R.string.preview_window_on,
            R.drawable.ic_photo_size_select_large_white_48dp,
            R.string.preview_window_off,
            R.drawable.ic_no_photo_size_select_large_white_48dp,
            previewImageOn));
    optionsList.add(
        new MenuItem(
            ExitAction.MAGIC_ZOOM,
            R.string.magic_zoom_on,
            R.drawable.ic_magic_zoom_on_white_48dp,
            R.string.magic_zoom_off,
            R.drawable.ic_magic_zoom_off_white_48dp,
            isInGameMagicZoomOn));
    optionsList.add(
        new MenuItem(ExitAction.SCATTER, R.string.scatter_pieces, R.drawable.ic_puzzle_bucket_white_48dp));
    optionsList.add(
        new MenuItem(ExitAction.SWEEP, R.string.clean_board, R.drawable.ic_broom_alt_white_48dp));
    // The AUTO_PLAY entry is added only when either check reports a debug device or an emulator.
    if (Utility.isDebugDevice() || Utility.isEmulator()) {
      optionsList.add(
          new MenuItem(ExitAction.AUTO_PLAY, R.string.auto_play, R.drawable.ic_extension_white_48dp));
    }

    return optionsList;
  }

  public static GameOptionsFragment newInstance(boolean isStart) {
    GameOptionsFragment gameOptionsFragment = new GameOptionsFragment();
    gameOptionsFragment.startFlag = isStart;
    return gameOptionsFragment;
  }

  /**
   * With no listener, nothing is logged or dispatched. Every caller in this class passes false, so
   * tracking always runs when a listener is present.
   */
  private void dispatchOption(ExitAction exitAction, boolean ignoreTracking) {
    if (listener != null) {
      if (!ignoreTracking) {
        trackClick(50L, "button_click");
      }
      listener.onMenuAction(exitAction);
    }
  }

  private void toggleGhostImage() {
    // The flag flips even without a listener, so the next showMenuAt shows the new state either
    // way.
    ghostImageOn = !ghostImageOn;
    dispatchOption(ExitAction.GHOST_IMAGE, false);
  }

  private void toggleMagicZoom() {
    // Stores the negated boolean as a string. Example: with no stored value the read defaults to
    // true, so "false" is written.
    AppPreferences.getInstance(getContext())
        .putString(
            "isInGameMagicZoomOn",
            String.valueOf(
                !AppPreferences.getInstance(getContext()).getBoolean("isInGameMagicZoomOn", true)));
    dispatchOption(ExitAction.MAGIC_ZOOM, false);
  }

  private void togglePreviewImage() {
    previewImageOn = !previewImageOn;
    dispatchOption(ExitAction.PREVIEW_IMAGE, false);
  }

  public void showMenuAt(View parentView) {
    if (menuLayout != null) {
      // The rebuild makes toggles changed since the last display, including by the reset methods,
      // show their current label and icon.
      adapter.updateItems(buildOptionItems());
      menuLayout.showNear(parentView, 75L, true, true);
    }
  }

  private void setMenuState(boolean hidden, boolean animate) {
    if (menuLayout != null) {
      menuLayout.hide(hidden, animate);
    }
  }

  @Override
  public void onMenuItemClick(MenuItem menuItem) {
    // The menu hides at once, without animation, before the chosen action runs.
    setMenuState(true, false);
    switch (menuItem.getAction()) {
      case GHOST_IMAGE:
        toggleGhostImage();
        return;
      case PREVIEW_IMAGE:
        togglePreviewImage();
        return;
      case SCATTER:
        scatterPieces();
        return;
      case SWEEP:
        sweepBoard();
        return;
      case MAGIC_ZOOM:
        toggleMagicZoom();
        return;
      // buildOptionItems adds the AUTO_PLAY item only on an emulator.
      case AUTO_PLAY:
        startAutoPlay();
        return;
      // Actions without a case are ignored.
      default:
        return;
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // If the host doesn't implement GameOptionsListener, listener stays null and clicks only hide
    // the menu and flip local flags.
    if (context instanceof GameOptionsListener) {
      listener = (GameOptionsListener) context;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_game_options_menu, container, false);
    initViews(rootView);
    return rootView;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so no actions reach a host the fragment has left.
    listener = null;
  }

  private void scatterPieces() {
    dispatchOption(ExitAction.SCATTER, false);
  }

  private void sweepBoard() {
    dispatchOption(ExitAction.SWEEP, false);
  }

  private void trackClick(long delay, String label) {
    Analytics.getInstance(getContext()).logEvent(label, delay);
  }

  private void startAutoPlay() {
    dispatchOption(ExitAction.AUTO_PLAY, false);
  }
  /**
   * Only resets the flag and tells no listener; the change shows the next time showMenuAt rebuilds
   * the items.
   */
  public void resetGhostImage() {
    ghostImageOn = false;
  }
  public void resetPreviewImage() {
    previewImageOn = false;
  }

}
