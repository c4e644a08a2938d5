/*
 * Owns one Camera instance in cam and shows its preview on a SurfaceView. When the surface is
 * created, the camera is opened, its display orientation set and the preview attached to the
 * surface; when the surface is destroyed, the camera is stopped and released. CameraProxy drives
 * the rest through openCamera, startCamera, stopCamera and closeCamera. These check for an open
 * camera, lock on the Camera object and turn failures into toasts posted to the activity's handler
 * instead of throwing.
 */
package be.dratano.phoneme.fpmidp;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

class CameraView extends SurfaceView implements SurfaceHolder.Callback {
   
      /**
       * Null whenever no camera is held; closeCamera sets it back to null, and openCamera reopens
       * it on demand.
       */
      Camera cam = null;
      /**
       * Field initializers run after the SurfaceView constructor, so getHolder is valid here and
       * the constructor can register the callbacks on it.
       */
      SurfaceHolder holder = getHolder();
      
      Size size;
      Size prevSize;

      
      CameraView(Context context) {
          super(context);
          holder.addCallback(this);
          holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
      }
      
      /**
       * Raises the view above its siblings and requests a new layout up to the parent, which must
       * be attached when this is called.
       */
      public void toFront() {
          bringToFront();
          invalidate();
          requestLayout();
          getParent().requestLayout();
      }
      
      public Camera getCamera() {
          return cam;
      }
      
      /**
       * Opens a camera only when none is held, so repeated calls return the same instance.
       * Camera.open gives null on a device without a back-facing camera; a thrown failure leaves
       * cam null, posts the message as a toast and returns null.
       */
      public Camera openCamera() {
          try {
              if (cam == null) {
                  cam = Camera.open();
              }
          }
          catch (Throwable t) {
              Log.e("phoneME", "CameraView.openCamera(): Exception in open()", t);
              
              final String msg = t.getMessage();
              
              Runnable run = new Runnable() {
                  public void run() {
                      Toast tm = Toast.makeText(FrameBufferActivity.getInstance(), msg, Toast.LENGTH_LONG);
                      tm.show();
                  }
              };
              FrameBufferActivity.getInstance().getHandler().post(run);
          }
          
          return cam;
      }
      
      /**
       * The lock only covers posting. startPreview runs later on the handler's thread, by when the
       * surface may have gone and closed the camera.
       */
      public void startCamera() {
          // Opens the camera first when needed; if that fails, nothing is posted.
          if(cam == null)
              openCamera();
                
          if(cam != null) {
              synchronized (cam) {
                  Runnable run = new Runnable() {
                      public void run() {
                          try {
                              toFront();
                              if (cam != null) cam.startPreview();
                              toFront();
                          }
                          catch (Throwable t) {
                              Log.e("phoneME", "CameraView.startCamera(): Exception in startPreview()", t);
                              
                              final String msg = t.getMessage();
                              
                              Runnable run = new Runnable() {
                                  public void run() {
                                      Toast tm = Toast.makeText(FrameBufferActivity.getInstance(), msg, Toast.LENGTH_LONG);
                                      tm.show();
                                  }
                              };
                              FrameBufferActivity.getInstance().getHandler().post(run);
                          }
                      }
                  };
                  FrameBufferActivity.getInstance().getHandler().post(run);
              }
          }
      }
      
      /**
       * Stops the preview at once on the calling thread but keeps the camera open, so startCamera
       * can resume it.
       */
      public void stopCamera() {
          if(cam != null) {
              synchronized (cam) {
                  try {
                      if (cam != null) cam.stopPreview();
                  }
                  catch (Throwable t) {
                      Log.e("phoneME", "CameraView.stopCamera(): Exception in stopPreview()", t);
                      
                      final String msg = t.getMessage();
                      
                      Runnable run = new Runnable() {
                          public void run() {
                              Toast tm = Toast.makeText(FrameBufferActivity.getInstance(), msg, Toast.LENGTH_LONG);
                              tm.show();
                          }
                      };
                      FrameBufferActivity.getInstance().getHandler().post(run);
                  }
              }
          }
      }
      
      /**
       * Stop and release sit in separate try blocks, so a failing stopPreview does not skip the
       * release. cam is cleared either way, so later calls open a fresh camera.
       */
      public void closeCamera() {
          if(cam != null) {
              synchronized (cam) {
                  try {
                      if (cam != null) cam.stopPreview();
                  }
                  catch (Throwable t) {
                      Log.e("phoneME", "CameraView.closeCamera(): Exception in stopPreview()", t);
                      
                      final String msg = t.getMessage();
                      
                      Runnable run = new Runnable() {
                          public void run() {
                              Toast tm = Toast.makeText(FrameBufferActivity.getInstance(), msg, Toast.LENGTH_LONG);
                              tm.show();
                          }
                      };
                      FrameBufferActivity.getInstance().getHandler().post(run);
                  }
                  try {
                      if (cam != null) cam.release();
                  }
                  catch (Throwable t) {
                      Log.e("phoneME", "CameraView.closeCamera(): Exception in release()", t);
                      
                      final String msg = t.getMessage();
                      
                      Runnable run = new Runnable() {
                          public void run() {
                              Toast tm = Toast.makeText(FrameBufferActivity.getInstance(), msg, Toast.LENGTH_LONG);
                              tm.show();
                          }
                      };
                      FrameBufferActivity.getInstance().getHandler().post(run);
                  }
                  cam = null;
              }
          }
      }
      
      /**
       * Opens the camera as soon as the surface exists and binds the preview to it; the preview
       * itself starts only with startCamera.
       */
      public void surfaceCreated(SurfaceHolder holder) {
          openCamera();
          
          if(cam != null) {
              synchronized (cam) {
                  
                  // Any orientation other than landscape turns the preview a quarter turn: 90
                  // degrees, or 270 with flip. Landscape uses 0, or 180 with flip, the same half
                  // turn CameraProxy applies to saved pictures.
                  if (getResources().getConfiguration().orientation!= Configuration.ORIENTATION_LANDSCAPE) {
                      
                      if(FrameBufferActivity.getInstance().isFlipCameraEnabled()) {
                        if (cam != null) cam.setDisplayOrientation(270);
                      }
                      else {
                          if (cam != null) cam.setDisplayOrientation(90);
                      }
                      
                  } else {
                      
                      if(FrameBufferActivity.getInstance().isFlipCameraEnabled()) {
                        if (cam != null) cam.setDisplayOrientation(180);
                      }
                      else {
                          if (cam != null) cam.setDisplayOrientation(0);
                      }
                  }
                  
                  try {
                      // A failure here is only shown as a toast; the camera stays open without a
                      // display.
                      if (cam != null) cam.setPreviewDisplay(holder);
                  }
                  catch (Throwable t) {
                      Log.e("phoneME", "Exception in setPreviewDisplay()", t);
                      
                      final String msg = t.getMessage();
                      
                      Runnable run = new Runnable() {
                          public void run() {
                              Toast tm = Toast.makeText(FrameBufferActivity.getInstance(), msg, Toast.LENGTH_LONG);
                              tm.show();
                          }
                      };
                      FrameBufferActivity.getInstance().getHandler().post(run);
                  }
              }
          }
      }
      
      /**
       * Size changes are ignored, so the preview keeps its size and orientation.
       */
      public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
      }
      
      /**
       * The camera is released together with the surface, so CameraProxy's setVisible then sees
       * getCamera() return null and opens it again.
       */
      public void surfaceDestroyed(SurfaceHolder holder) {
          closeCamera();
      }
}
