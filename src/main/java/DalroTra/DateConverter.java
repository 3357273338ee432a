/*
 * Turns a millisecond timestamp into a "yyyy-MM-dd HH:mm:ss" string using a Calendar in the
 * default time zone, padding each field to two digits by hand.
 */
package DalroTra;

import java.util.Calendar;
import java.util.Date;

public final class DateConverter {

    static public String timeDateToString(long d){
        StringBuffer sb = new StringBuffer();
        
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(d));
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so March (2) becomes 3.
        int month= c.get(Calendar.MONTH)+1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Only years below 10 get a leading zero: year 7 becomes "07", and larger years print
        // unpadded.
        String datum = (year<10?"0":"")+year+"-"+(month<10?"0":"")+month+"-"+(day<10?"0":"")+day;
        sb.append(datum).append(" ");
        
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);
        String cas = (hour < 10 ? "0" : "") + hour + ":" + (min < 10 ? "0" : "") + min + ":" + (sec < 10 ? "0" : "") + sec;
        sb.append(cas);

        return sb.toString();
    }

}
