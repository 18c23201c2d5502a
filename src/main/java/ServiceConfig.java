/*
 * Supplies configuration strings read from the MIDlet's application properties, each with a fixed
 * fallback when the property is absent or empty. getServiceMessage decodes the command property,
 * or uses a built-in default, into entries of the form type#text;. It picks one entry for the
 * requested type and splits it at its first comma.
 */
import javax.microedition.midlet.MIDlet;

public final class ServiceConfig {
   private MIDlet midlet;

   public ServiceConfig(MIDlet midlet) {
      this.midlet = midlet;
   }

   public final String[] getServiceMessage(int type) {
      String command = this.midlet.getAppProperty("SINA_COMMAND");
      String config;
      if (command != null && !command.equals("")) {
         // every three hex digits hold one byte, decoded as value^5 mod 3901
         byte[] decoded = new byte[command.length() / 3];
         int pos = 0;
         int out = 0;

         while(pos < command.length()) {
            int value = Integer.parseInt(command.substring(pos, pos + 3), 16);
            long power = 1L;

            // Five multiplications in a long: the largest three-digit hex value, 4095, raised to
            // the fifth power is about 1.15e18, which fits below the long limit.
            for(int n = 5; n > 0; --n) {
               power *= (long)value;
            }

            // The remainder lies in 0 to 3900, and the byte cast keeps only its low eight bits.
            decoded[out] = (byte)(int)(power % 3901L);
            pos += 3;
            ++out;
         }

         config = new String(decoded);
      } else {
         config = "2#100000001,ADE;1#1000000002,MFABCA;";
      }

      String[] entries = new String[5];
      // Keys are the type's decimal digits followed by '#'; every later match is searched from the
      // end of the previous entry.
      int start = config.indexOf((new StringBuffer(String.valueOf(type))).append("#").toString());
      int count = 0;

      while(start != -1) {
         int end = config.indexOf(";", start);
         // A key with no closing ';' after it makes the whole call return null.
         if (end == -1) {
            return null;
         }

         // Skips exactly two characters, which covers the key only when type is a single digit.
         start += 2;
         entries[count] = config.substring(start, end);
         start = config.indexOf((new StringBuffer(String.valueOf(type))).append("#").toString(), end);
         ++count;
      }

      if (count == 0) {
         return null;
      }

      // pick one of the matching entries by the current second
      String entry = entries[(int)(System.currentTimeMillis() / 1000L) % count];
      int comma = entry.indexOf(",");
      if (comma == -1) {
         return null;
      }

      // The order is swapped: for "ab,cd" the result is {"cd", "ab"}.
      String[] result = new String[2];
      result[1] = entry.substring(0, comma);
      ++comma;
      result[0] = entry.substring(comma);
      return result;
   }

   public final String getChannel1st() {
      String value = this.midlet.getAppProperty("SINA_CHANNEL_1ST");
      // The other three getters behave the same way but fall back to "0".
      return value == null || value.equals("") ? "60300" : value;
   }

   public final String getChannel2nd() {
      String value = this.midlet.getAppProperty("SINA_CHANNEL_2ND");
      return value == null || value.equals("") ? "0" : value;
   }

   public final String getChannelInt() {
      String value = this.midlet.getAppProperty("SINA_CHANNEL_INT");
      return value == null || value.equals("") ? "0" : value;
   }

   public final String getReserve() {
      String value = this.midlet.getAppProperty("SINA_RESERVE");
      return value == null || value.equals("") ? "0" : value;
   }
}
