/*
 * Follows the first presentation-category display and tells a listener to show or clear a
 * presentation whenever displays are added, removed or changed. handleRoute compares that display
 * with currentDisplay and calls the listener only when the shown display must change. onResume
 * starts routing and registers for display events, while onPause clears the presentation and
 * unregisters. disable and enable gate routing without unregistering.
 */
package com.qualerix.dsdc;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;

public class DSDCHandler implements DisplayManager.DisplayListener{

  private Display currentDisplay;
  /**
   * Lets the very first route send a clear even when nothing has been shown yet.
   */
  private boolean firstRoute = true;
  private boolean enabled = true;

  private DisplayManager displayManager;
  public interface Listener{
    void showPresentation(Display display);
    void clearPresentation(boolean ensureRemoved);
  }

  private Listener listener;
  private Display[] routedDisplays;

  public DSDCHandler(Context context, Listener listener){
    this.listener = listener;
    this.displayManager =  (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
  }

  public void onResume(){
    // currentDisplay is null after onPause or disable, so routing restarts then; while a display
    // is shown, resume does nothing.
    if(currentDisplay == null){
      startRouting();
    }
  }

  public void onPause(){
    // Passes false here, while every clear made during routing passes true; what the flag changes
    // is left to the listener.
    listener.clearPresentation(false);
    currentDisplay = null;
    displayManager.unregisterDisplayListener(this);
  }

  private void startRouting(){
    handleRoute();
    displayManager.registerDisplayListener(this, null);
  }

  public void enable(){
    enabled = true;
    handleRoute();
  }

  public void disable(){
    enabled = false;
    if(currentDisplay != null){
      listener.clearPresentation(true);
      currentDisplay = null;
    }
  }

  public boolean isEnabled(){
    return enabled;
  }

  public void handleRoute() {
    Log.i("wwdxf1114","handleRoute####");
    if(!isEnabled()){
      return;
    }
    routedDisplays =  displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
    // With no presentation displays, the first route always clears; later routes clear only if
    // something is shown.
    if(routedDisplays.length == 0){
      if(currentDisplay == null && !firstRoute){
        return;
      }
      else{
        listener.clearPresentation(true);
        currentDisplay = null;
      }
    }
    else {
      Display display = routedDisplays[0];
      // A null or invalid first display only removes what is shown and never shows anything.
      if(display == null || !display.isValid()){
        if(currentDisplay != null){
          listener.clearPresentation(true);
          currentDisplay = null;
        }
      }
      else if(currentDisplay == null){
        listener.showPresentation(display);
        currentDisplay = display;
      }
      else{
        // A matching id means onDisplayChanged events for the same display cause no re-show; a new
        // id clears the old presentation before showing on the new display.
        if(currentDisplay.getDisplayId() != display.getDisplayId()){
          listener.clearPresentation(true);
          listener.showPresentation(display);
          currentDisplay = display;
        }
      }
    }
    firstRoute = false;
  }

  @Override
  public void onDisplayAdded(int displayId) {
    Log.i("wwdxf1114","onDisplayAdded displayId = "+displayId);
    handleRoute();
  }

  @Override
  public void onDisplayRemoved(int displayId) {
    Log.i("wwdxf1114","onDisplayRemoved displayId = "+displayId);
    handleRoute();
  }

  @Override
  public void onDisplayChanged(int displayId) {
    handleRoute();
  }
}
