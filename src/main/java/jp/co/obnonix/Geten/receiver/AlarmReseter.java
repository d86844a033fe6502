/*
 * Reschedules every enabled alarm stored in the database whenever this receiver gets a broadcast.
 * It opens the adapter, registers each enabled row through Alarms.addAlarm, and closes the adapter
 * even if a step throws.
 */
package jp.co.obnonix.Geten.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import jp.co.obnonix.Geten.bean.AlartBean;
import jp.co.obnonix.Geten.db.DatabaseAdapter;
import jp.co.obnonix.Geten.util.Alarms;

public class AlarmReseter extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        DatabaseAdapter da = new DatabaseAdapter(context);
        try
        {
            da.open();
            // This query already limits rows to an enabled flag of 1, and the loop checks the same
            // flag on each bean.
            List<AlartBean> list = da.selectAlarmEnableList();
            for (AlartBean bean : list)
            {
                if (bean.isAlaram_enabled())
                {
                    Alarms.addAlarm(context, bean);
                }
            }
        }
        finally
        {
            da.close();
        }
    }

}
