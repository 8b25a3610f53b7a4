/*
 * Shows toasts through two reused Toast instances, one for plain messages and one for messages
 * with gravity and offsets. A call made off the main thread is packed into a Message (what 1 or 2)
 * carrying a ToastMessage and sent to a main-looper handler. That handler replays the same method
 * on the UI thread, so the Toast fields are only created and updated there. Both paths use the
 * application context.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.StringRes;

public class ToastUtils {

    public static void showText(Context context, @StringRes int resId, int duration) {
        if(context==null)
            return;

        showText(context, context.getString(resId), duration);
    }

    /**
     * Created on the first main-thread call; later calls update its text and duration and show it
     * again.
     */
    private static Toast textToast;
    public static void showText(Context context, CharSequence text, int duration) {
        if (context == null)
            return;

        Context appContext=context.getApplicationContext();

        // Off the main thread, the arguments are queued for the handler, which calls this method
        // again on the main thread.
        if(Looper.myLooper()!=Looper.getMainLooper()){
            Message msg=Message.obtain();
            msg.what=1;
            // Gravity 0 is a filler; what 1 replays showText, which ignores it.
            msg.obj=new ToastMessage(appContext,text,duration,0);
            handler.sendMessage(msg);
            return;
        }

        if(textToast==null){
            textToast=Toast.makeText(appContext,text,duration);
        }else{
            textToast.setText(text);
            textToast.setDuration(duration);
        }

        // for compat
        ToastCompat.fix(textToast);
            textToast.show();

    }

    private static Toast positionedToast;
    public static void showAtBottom(Context context, CharSequence text, int duration,int offsetY) {
        showWithGravity(context,text,duration, Gravity.BOTTOM,0,offsetY);
    }

    public static void showWithGravity(Context context, CharSequence text, int duration,int gravity,int offsetX,int offsetY) {
        if(context==null)
            return;
        Context appContext=context.getApplicationContext();

        if(Looper.myLooper()!=Looper.getMainLooper()){
            Message msg=Message.obtain();
            msg.what=2;
            // The offsets ride in arg1 and arg2; the handler replays the call with them.
            msg.arg1=offsetX;
            msg.arg2=offsetY;
            msg.obj=new ToastMessage(appContext,text,duration,gravity);
            handler.sendMessage(msg);
            return;
        }

        if(positionedToast==null){
            positionedToast=Toast.makeText(appContext,text,duration);
        }else{
            positionedToast.setText(text);
            positionedToast.setDuration(duration);
        }

        // Set on every call because the same toast is reused with different positions.
        positionedToast.setGravity(gravity,offsetX,offsetY);
        // for compat
        ToastCompat.fix(positionedToast);
        positionedToast.show();

    }

    /**
     * Carries a call's arguments across threads; the offsets travel separately in arg1 and arg2.
     */
    public static class ToastMessage{
        public Context context;
        public CharSequence text;
        public int duration;
        public int gravity;

        public ToastMessage(Context context, CharSequence text, int duration,int gravity) {
            this.context = context;
            this.text = text;
            this.duration = duration;
            this.gravity=gravity;
        }
    }

    private static Handler handler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==1){
                ToastMessage msgObj=(ToastMessage)msg.obj;
                showText(msgObj.context,msgObj.text,msgObj.duration);
            }else if(msg.what==2){
                ToastMessage msgObj=(ToastMessage)msg.obj;
                showWithGravity(msgObj.context,msgObj.text,msgObj.duration,msgObj.gravity,msg.arg1,msg.arg2);
            }

            // Drops the reference to the ToastMessage once the call has been replayed.
            msg.obj=null;
        }
    };
}
