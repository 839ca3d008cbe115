package unnamed;

/**
 * Maps ConnectionState fields to case numbers 1 to 41. The numbers follow the order of this list,
 * not the fields' letters; for example, e gets 34 and F gets 23.
 */
public final class ResultCodeMap {
   public static final int[] ordinalMap;

   static {
      int[] map = new int[ProxyConnection.ConnectionState.a().length];
      // Each field is used minus 1 as an index, so field values must range from 1 to the array
      // length. Any other value throws during class initialization. Slots that are never assigned
      // stay 0.
      map[ProxyConnection.ConnectionState.a - 1] = 1;
      map[ProxyConnection.ConnectionState.b - 1] = 2;
      map[ProxyConnection.ConnectionState.c - 1] = 3;
      map[ProxyConnection.ConnectionState.d - 1] = 4;
      map[ProxyConnection.ConnectionState.f - 1] = 5;
      map[ProxyConnection.ConnectionState.g - 1] = 6;
      map[ProxyConnection.ConnectionState.h - 1] = 7;
      map[ProxyConnection.ConnectionState.i - 1] = 8;
      map[ProxyConnection.ConnectionState.j - 1] = 9;
      map[ProxyConnection.ConnectionState.k - 1] = 10;
      map[ProxyConnection.ConnectionState.l - 1] = 11;
      map[ProxyConnection.ConnectionState.m - 1] = 12;
      map[ProxyConnection.ConnectionState.n - 1] = 13;
      map[ProxyConnection.ConnectionState.G - 1] = 14;
      map[ProxyConnection.ConnectionState.H - 1] = 15;
      map[ProxyConnection.ConnectionState.o - 1] = 16;
      map[ProxyConnection.ConnectionState.p - 1] = 17;
      map[ProxyConnection.ConnectionState.q - 1] = 18;
      map[ProxyConnection.ConnectionState.r - 1] = 19;
      map[ProxyConnection.ConnectionState.s - 1] = 20;
      map[ProxyConnection.ConnectionState.t - 1] = 21;
      map[ProxyConnection.ConnectionState.u - 1] = 22;
      map[ProxyConnection.ConnectionState.F - 1] = 23;
      map[ProxyConnection.ConnectionState.y - 1] = 24;
      map[ProxyConnection.ConnectionState.z - 1] = 25;
      map[ProxyConnection.ConnectionState.A - 1] = 26;
      map[ProxyConnection.ConnectionState.B - 1] = 27;
      map[ProxyConnection.ConnectionState.C - 1] = 28;
      map[ProxyConnection.ConnectionState.D - 1] = 29;
      map[ProxyConnection.ConnectionState.w - 1] = 30;
      map[ProxyConnection.ConnectionState.x - 1] = 31;
      map[ProxyConnection.ConnectionState.E - 1] = 32;
      map[ProxyConnection.ConnectionState.v - 1] = 33;
      map[ProxyConnection.ConnectionState.e - 1] = 34;
      map[ProxyConnection.ConnectionState.I - 1] = 35;
      map[ProxyConnection.ConnectionState.J - 1] = 36;
      map[ProxyConnection.ConnectionState.K - 1] = 37;
      map[ProxyConnection.ConnectionState.L - 1] = 38;
      map[ProxyConnection.ConnectionState.M - 1] = 39;
      map[ProxyConnection.ConnectionState.N - 1] = 40;
      map[ProxyConnection.ConnectionState.O - 1] = 41;
      ordinalMap = map;
   }
}
