package unnamed;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talritro.Diba.R;

/**
 * This class is used as the alert pop of the application.
 */

public class TimedToast extends Toast
{
    private int remainingTime;
    private int totalDuration = 0;

    public TimedToast(Context context)
    {
        super(context);
    }

    public static Toast makeText(Context context, CharSequence text, int duration)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.gc_toast, null);
        TextView alertTextView = (TextView) layout.findViewById(R.id.text);
        alertTextView.setText(text);

        TimedToast toast = new TimedToast(context.getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, 0);

        // 3 is neither LENGTH_SHORT nor LENGTH_LONG. It keeps the toast up for about 5000 ms by
        // showing it again and again.
        if(duration == 3)
        {
            toast.setDuration(LENGTH_LONG);
            toast.setRemainingTime(5000);
        }
        else
        {
            toast.setDuration(duration);
        }

        toast.setView(layout);
        return toast;
    }

    public void setRemainingTime(int time)
    {
        this.remainingTime = time;
    }

    @Override
    public void cancel()
    {
        // A cancelled toast is not shown again by the pending tick.
        remainingTime = 0;
        super.cancel();
    }

    @Override
    public void show()
    {
        // Every 500 ms remainingTime drops by 500 and the toast is shown again until the time runs
        // out. 5000 ms gives ten ticks. With no remaining time set, the toast keeps its own
        // duration.
        // Handler() binds to the calling thread's looper, so show() must be called from a looper
        // thread.
        if(totalDuration == 0)
            totalDuration = remainingTime;

        super.show();
        if(remainingTime <= 0)
            return;
        // Re-show every 500 ms until the remaining time runs out
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                remainingTime -= 500;
                if(remainingTime <= 0)
                    cancel();
                else
                    show();
            }
        }, 500);
    }
}
