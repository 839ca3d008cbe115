package unnamed;

/**
 * Maps InlineFile ordinals to case numbers 1 to 7. It is filled at class load, so reordering the
 * enum is followed automatically. A new constant is left at 0 until it gets its own entry.
 */
public final class TlsKeyTypeMapping {
   public static final int[] $SwitchMap$unnamed$ProfileConfig$InlineFile = new int[ProfileConfig.InlineFile.values().length];

   static {
      $SwitchMap$unnamed$ProfileConfig$InlineFile[ProfileConfig.InlineFile.CA.ordinal()] = 1;
      $SwitchMap$unnamed$ProfileConfig$InlineFile[ProfileConfig.InlineFile.EXTRA_CERTS.ordinal()] = 2;
      $SwitchMap$unnamed$ProfileConfig$InlineFile[ProfileConfig.InlineFile.CERT.ordinal()] = 3;
      $SwitchMap$unnamed$ProfileConfig$InlineFile[ProfileConfig.InlineFile.KEY.ordinal()] = 4;
      $SwitchMap$unnamed$ProfileConfig$InlineFile[ProfileConfig.InlineFile.TLS_AUTH.ordinal()] = 5;
      $SwitchMap$unnamed$ProfileConfig$InlineFile[ProfileConfig.InlineFile.TLS_CRYPT.ordinal()] = 6;
      $SwitchMap$unnamed$ProfileConfig$InlineFile[ProfileConfig.InlineFile.SECRET.ordinal()] = 7;
   }
}
