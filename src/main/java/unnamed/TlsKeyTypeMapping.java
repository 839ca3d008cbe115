package unnamed;

/**
 * Maps EntryType ordinals to case numbers 1 to 7. It is filled at class load, so reordering the
 * enum is followed automatically. A new constant is left at 0 until it gets its own entry.
 */
public final class TlsKeyTypeMapping {
   public static final int[] $SwitchMap$unnamed$CertificateEntry$EntryType = new int[CertificateEntry.EntryType.values().length];

   static {
      $SwitchMap$unnamed$CertificateEntry$EntryType[CertificateEntry.EntryType.CA.ordinal()] = 1;
      $SwitchMap$unnamed$CertificateEntry$EntryType[CertificateEntry.EntryType.EXTRA_CERTS.ordinal()] = 2;
      $SwitchMap$unnamed$CertificateEntry$EntryType[CertificateEntry.EntryType.CERT.ordinal()] = 3;
      $SwitchMap$unnamed$CertificateEntry$EntryType[CertificateEntry.EntryType.KEY.ordinal()] = 4;
      $SwitchMap$unnamed$CertificateEntry$EntryType[CertificateEntry.EntryType.TLS_AUTH.ordinal()] = 5;
      $SwitchMap$unnamed$CertificateEntry$EntryType[CertificateEntry.EntryType.TLS_CRYPT.ordinal()] = 6;
      $SwitchMap$unnamed$CertificateEntry$EntryType[CertificateEntry.EntryType.SECRET.ordinal()] = 7;
   }
}
