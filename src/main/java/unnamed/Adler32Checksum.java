/*
 * Computes the Adler-32 running checksum of a byte range, continuing from an earlier value. The
 * low 16 bits of adler hold the byte sum and the high 16 bits hold the sum of those sums, and both
 * are kept modulo 65521.
 */
package unnamed;

public final class Adler32Checksum {
   public final long update(long adler, byte[] buf, int off, int len) {
      if(buf == null) {
         // A null buffer yields 1, the Adler-32 starting value, whatever adler was.
         return 1L;
      } else {
         long low = adler & 65535L;
         long high = adler >> 16 & 65535L;

         while(len > 0) {
            // 5552 bytes are summed before the sums are reduced modulo 65521
            int chunk = len < 5552?len:5552;
            len -= chunk;
            // Unrolled by 16: each byte is added to low and the new low is added to high, exactly
            // as in the one-byte loop below.
            if(chunk >= 16) {
               do {
                  long lowA = low + (long)(buf[off++] & 255);
                  high += lowA;
                  long lowB = lowA + (long)(buf[off++] & 255);
                  high += lowB;
                  lowA = lowB + (long)(buf[off++] & 255);
                  high += lowA;
                  lowB = lowA + (long)(buf[off++] & 255);
                  high += lowB;
                  lowA = lowB + (long)(buf[off++] & 255);
                  high += lowA;
                  lowB = lowA + (long)(buf[off++] & 255);
                  high += lowB;
                  lowA = lowB + (long)(buf[off++] & 255);
                  high += lowA;
                  lowB = lowA + (long)(buf[off++] & 255);
                  high += lowB;
                  lowA = lowB + (long)(buf[off++] & 255);
                  high += lowA;
                  lowB = lowA + (long)(buf[off++] & 255);
                  high += lowB;
                  lowA = lowB + (long)(buf[off++] & 255);
                  high += lowA;
                  lowB = lowA + (long)(buf[off++] & 255);
                  high += lowB;
                  lowA = lowB + (long)(buf[off++] & 255);
                  high += lowA;
                  lowB = lowA + (long)(buf[off++] & 255);
                  high += lowB;
                  lowA = lowB + (long)(buf[off++] & 255);
                  high += lowA;
                  low = lowA + (long)(buf[off++] & 255);
                  high += low;
                  chunk -= 16;
               } while(chunk >= 16);
            }

            // Handles the fewer than 16 bytes left in the chunk one at a time.
            if(chunk != 0) {
               do {
                  low += (long)(buf[off++] & 255);
                  high += low;
               } while(--chunk != 0);
            }

            low %= 65521L;
            high %= 65521L;
         }

         // Packs the two reduced sums into one value; for the single byte 0x61 starting from 1,
         // low and high are both 98, giving 98<<16|98.
         return high << 16 | low;
      }
   }
}
