/*
 * Abstract connection profile that keeps its settings as typed values under numeric keys in the
 * inherited option store, plus an ordered list of custom HTTP headers and an identity string. Each
 * setting has a getter that returns null when its key is absent and a setter that removes the key
 * when given null, so "unset" stays distinct from 0 or false. writeXml and the XmlPullParser
 * constructor form a round trip: a connection element carrying the id attribute, then the
 * inherited options, then an HttpCustomHeaders element with one header element per entry. Equality
 * and hashing use only the id, which new and copied profiles get at random.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public abstract class ConnectionProfile extends OptionStore {

   /**
    * Single shared tag instance built through the byte overload of ConstructorTag.
    */
   public static final ConnectionProfile.ConstructorTag DEFAULT_TAG = new ConnectionProfile.ConstructorTag((byte) 0);

   /**
    * Identity used by equals, hashCode and the XML id attribute. It is random for new profiles and
    * copies, read from the attribute when parsed, and null if the parsed element has no id
    * attribute.
    */
   private String id;
   /**
    * Insertion order is kept and written out as is, and duplicates are allowed because add and
    * addAll do not check for them.
    */
   public final ArrayList<HttpHeader> customHeaders;

   public ConnectionProfile() {
      this.id = UUID.randomUUID().toString();
      this.customHeaders = new ArrayList();
   }

   /**
    * Unlike most getters this one is not final, so subclasses may override it. The default reads
    * key 10010 and returns null when unset rather than an empty string.
    */
   public String getName() {
      return this.hasKey(10010) ? this.getString(10010) : (String) null;
   }

   public final String getHost() {
      return this.hasKey(10020) ? this.getString(10020) : (String) null;
   }

   /**
    * Boxed so absence is visible: a stored port of 0 gives Integer 0, a missing key gives null,
    * and callers must check before unboxing.
    */
   public final Integer getPort() {
      return this.hasKey(10030) ? Integer.valueOf(this.getInt(10030)) : (Integer) null;
   }

   public final Integer getMtu() {
      return this.hasKey(10040) ? Integer.valueOf(this.getInt(10040)) : (Integer) null;
   }

   public final Integer getRemotePort() {
      return this.hasKey(10050) ? Integer.valueOf(this.getInt(10050)) : (Integer) null;
   }

   public final Integer getTimeout() {
      return this.hasKey(10060) ? Integer.valueOf(this.getInt(10060)) : (Integer) null;
   }

   public final Integer getTtl() {
      return this.hasKey(10070) ? Integer.valueOf(this.getInt(10070)) : (Integer) null;
   }

   /**
    * Three states: TRUE, FALSE, or null when never set or cleared through setCompression(null).
    */
   public final Boolean getCompression() {
      return this.hasKey(10080) ? Boolean.valueOf(this.getBoolean(10080)) : (Boolean) null;
   }

   public final String getCipher() {
      return this.hasKey(10090) ? this.getString(10090) : (String) null;
   }

   public final Integer getKeepAlive() {
      return this.hasKey(10100) ? Integer.valueOf(this.getInt(10100)) : (Integer) null;
   }

   public final Integer getRetryCount() {
      return this.hasKey(10110) ? Integer.valueOf(this.getInt(10110)) : (Integer) null;
   }

   public final Integer getProxyPort() {
      return this.hasKey(10120) ? Integer.valueOf(this.getInt(10120)) : (Integer) null;
   }

   public final Integer getProxyType() {
      return this.hasKey(10130) ? Integer.valueOf(this.getInt(10130)) : (Integer) null;
   }

   public final Integer getMaxLatency() {
      return this.hasKey(10140) ? Integer.valueOf(this.getInt(10140)) : (Integer) null;
   }

   /**
    * Reads a boolean from key 10150, separate from getRetryCount, which reads an int from key
    * 10110. The matching setter is setRetryCountValue.
    */
   public final Boolean getRetryCountValue() {
      return this.hasKey(10150) ? Boolean.valueOf(this.getBoolean(10150)) : (Boolean) null;
   }

   public final Integer getMaxRetries() {
      return this.hasKey(10160) ? Integer.valueOf(this.getInt(10160)) : (Integer) null;
   }

   public final String getProxyHost() {
      return this.hasKey(10170) ? this.getString(10170) : (String) null;
   }

   public final String getProxyUser() {
      return this.hasKey(10180) ? this.getString(10180) : (String) null;
   }

   public final String getProxyPassword() {
      return this.hasKey(10190) ? this.getString(10190) : (String) null;
   }

   public final String getProxyAuth() {
      return this.hasKey(10200) ? this.getString(10200) : (String) null;
   }

   public final String getHttpVersion() {
      return this.hasKey(10210) ? this.getString(10210) : (String) null;
   }

   public final Integer getLocalPortRange() {
      return this.hasKey(10220) ? Integer.valueOf(this.getInt(10220)) : (Integer) null;
   }

   public final Boolean getUseRemote() {
      return this.hasKey(10230) ? Boolean.valueOf(this.getBoolean(10230)) : (Boolean) null;
   }

   public final String getPath() {
      return this.hasKey(10240) ? this.getString(10240) : (String) null;
   }

   public final String getAuthFile() {
      return this.hasKey(10250) ? this.getString(10250) : (String) null;
   }

   public final String getCertFile() {
      return this.hasKey(10260) ? this.getString(10260) : (String) null;
   }

   public final String getKeyFile() {
      return this.hasKey(10270) ? this.getString(10270) : (String) null;
   }

   public final String getPkcs12() {
      return this.hasKey(10280) ? this.getString(10280) : (String) null;
   }

   public final Integer getSocksPort() {
      return this.hasKey(10290) ? Integer.valueOf(this.getInt(10290)) : (Integer) null;
   }

   public final Boolean getDnsEnabled() {
      return this.hasKey(10300) ? Boolean.valueOf(this.getBoolean(10300)) : (Boolean) null;
   }

   public final String getTlsAuth() {
      return this.hasKey(10310) ? this.getString(10310) : (String) null;
   }

   public final String getTlsCrypt() {
      return this.hasKey(10320) ? this.getString(10320) : (String) null;
   }

   public final Boolean getNoRoam() {
      return this.hasKey(10330) ? Boolean.valueOf(this.getBoolean(10330)) : (Boolean) null;
   }

   public final Boolean getAuthUserPass() {
      return this.hasKey(10340) ? Boolean.valueOf(this.getBoolean(10340)) : (Boolean) null;
   }

   public final String getSocksUser() {
      return this.hasKey(10350) ? this.getString(10350) : (String) null;
   }

   public final Boolean getRouteAll() {
      return this.hasKey(10360) ? Boolean.valueOf(this.getBoolean(10360)) : (Boolean) null;
   }

   public final String getSocksPassword() {
      return this.hasKey(10370) ? this.getString(10370) : (String) null;
   }

   public final Boolean getIpv6() {
      return this.hasKey(10380) ? Boolean.valueOf(this.getBoolean(10380)) : (Boolean)null;
   }

   /**
    * Returns a read-only view, not a snapshot. Later addHeader or setHeaders calls show through
    * it, and attempts to modify it throw UnsupportedOperationException.
    */
   public final List<HttpHeader> getHeaders() {
      return Collections.unmodifiableList(this.customHeaders);
   }

   /**
    * Base label that toString builds on; each concrete subclass supplies it.
    */
   public abstract String getType();

   /**
    * Replaces the whole list, keeping the given order. The list is cleared before copying, so
    * passing this profile's own getHeaders() view leaves it empty. A null list makes addAll throw
    * after the clear has already happened.
    */
   public final void setHeaders(List<HttpHeader> list) {
      this.customHeaders.clear();
      this.customHeaders.addAll((Collection) list);
   }

   /**
    * Suffixes depend only on whether a key is present, not on its value. With type "X" and keys
    * 10210 and 10280 both set, the result is "X HTTP SOCKS"; with neither set it is just "X".
    */
   @Override
   public String toString() {
      String name = this.getType();
      if (this.hasKey(10210)) {
         name = name + " HTTP";
      }

      if (this.hasKey(10280)) {
         name = name + " SOCKS";
      }

      return name;
   }

   /**
    * The id attribute must be written before super.writeXml emits child content, because
    * XmlSerializer only accepts attributes directly after startTag. The header block is always
    * written, as an element with no children when the list is empty. Each header's toString output
    * is the text the parser constructor later passes back into HttpHeader(String).
    */
   @Override
   public final void writeXml(XmlSerializer s) throws IOException {

      s.startTag((String) null, "connection");
      s.attribute((String) null, "id", this.id);
      super .writeXml(s);
      s.startTag((String) null, "HttpCustomHeaders");
      Iterator iterator = this.customHeaders.iterator();

      while (iterator.hasNext()) {
         HttpHeader h = (HttpHeader)iterator.next();
         s.startTag((String) null, "header");
         s.text(h.toString());
         s.endTag((String) null, "header");
      }

      s.endTag((String) null, "HttpCustomHeaders");
      s.endTag((String) null, "connection");
   }

   /**
    * Appends without checking for duplicates. The header then appears in getHeaders and in
    * writeXml output in call order.
    */
   public final void addHeader(HttpHeader h) {
      this.customHeaders.add(h);
   }

   /**
    * Implemented by subclasses. Any profile built through the copy constructor gets a new random
    * id, so such a copy does not equal its source.
    */
   public abstract ConnectionProfile copy();

   /**
    * Two profiles with the same id are equal even if every setting differs, and for any other kind
    * of object the inherited equals decides. Two parsed profiles that both lack an id are equal,
    * since areEqual treats two nulls as equal.
    */
   @Override
   public boolean equals(Object other) {
      if (other instanceof ConnectionProfile) {
         return Intrinsics.areEqual(this.id, (Object) ((ConnectionProfile) other).id);
      }
      return super.equals(other);
   }

   /**
    * Consistent with equals: the same id gives the same hash, and a null id hashes to 0.
    */
   @Override
   public int hashCode() {
      return this.id != null ? this.id.hashCode() : 0;
   }

   /**
    * Marker type. The byte argument of its public constructor is ignored and only selects that
    * overload over the private one.
    */
   public static final class ConstructorTag {
      private ConstructorTag() {
      }

      public ConstructorTag(byte constructorMarker) {
         this();
      }
   }

   /**
    * Same pattern as every setter below: null removes the key so the getter reports null again,
    * and any other value is stored under the key. For example, setPort(443) then getPort() gives
    * 443, while setPort(null) then getPort() gives null.
    */
   public final void setRetryCountValue(Boolean value) {
      if (value == null) {
         this.removeKey(10150);
      } else {
         this.setBoolean(10150, value.booleanValue());
      }
   }

   public final void setPort(Integer value) {
      if (value == null) {
         this.removeKey(10030);
      } else {
         this.setInt(10030, value.intValue());
      }
   }

   public final void setMtu(Integer value) {
      if (value == null) {
         this.removeKey(10040);
      } else {
         this.setInt(10040, value.intValue());
      }
   }

   /**
    * Not final, like getName, so a subclass can change how the name is stored.
    */
   public void setName(String value) {
      if (value == null) {
         this.removeKey(10010);
      } else {
         this.setString(10010, value);
      }
   }

   public final void setHost(String value) {
      if (value == null) {
         this.removeKey(10020);
      } else {
         this.setString(10020, value);
      }
   }

   public final void setRemotePort(Integer value) {
      if (value == null) {
         this.removeKey(10050);
      } else {
         this.setInt(10050, value.intValue());
      }
   }

   public final void setCipher(String value) {
      if (value == null) {
         this.removeKey(10090);
      } else {
         this.setString(10090, value);
      }
   }

   public final void setUseRemote(Boolean value) {
      if (value == null) {
         this.removeKey(10230);
      } else {
         this.setBoolean(10230, value.booleanValue());
      }
   }

   public final void setTimeout(Integer value) {
      if (value == null) {
         this.removeKey(10060);
      } else {
         this.setInt(10060, value.intValue());
      }
   }

   public final void setTtl(Integer value) {
      if (value == null) {
         this.removeKey(10070);
      } else {
         this.setInt(10070, value.intValue());
      }
   }

   public final void setNoRoam(Boolean value) {
      if (value == null) {
         this.removeKey(10330);
      } else {
         this.setBoolean(10330, value.booleanValue());
      }
   }

   public final void setAuthUserPass(Boolean value) {
      if (value == null) {
         this.removeKey(10340);
      } else {
         this.setBoolean(10340, value.booleanValue());
      }
   }

   public final void setProxyHost(String value) {
      if (value == null) {
         this.removeKey(10170);
      } else {
         this.setString(10170, value);
      }
   }

   public final void setCompression(Boolean value) {
      if (value == null) {
         this.removeKey(10080);
      } else {
         this.setBoolean(10080, value.booleanValue());
      }
   }

   public final void setKeepAlive(Integer value) {
      if (value == null) {
         this.removeKey(10100);
      } else {
         this.setInt(10100, value.intValue());
      }
   }

   public final void setRetryCount(Integer value) {
      if (value == null) {
         this.removeKey(10110);
      } else {
         this.setInt(10110, value.intValue());
      }
   }

   public final void setProxyPort(Integer value) {
      if (value == null) {
         this.removeKey(10120);
      } else {
         this.setInt(10120, value.intValue());
      }
   }

   public final void setProxyType(Integer value) {
      if (value == null) {
         this.removeKey(10130);
      } else {
         this.setInt(10130, value.intValue());
      }
   }

   public final void setMaxLatency(Integer value) {
      if (value == null) {
         this.removeKey(10140);
      } else {
         this.setInt(10140, value.intValue());
      }
   }

   public final void setMaxRetries(Integer value) {
      if (value == null) {
         this.removeKey(10160);
      } else {
         this.setInt(10160, value.intValue());
      }
   }

   public final void setProxyUser(String value) {
      if (value == null) {
         this.removeKey(10180);
      } else {
         this.setString(10180, value);
      }
   }

   public final void setProxyPassword(String value) {
      if (value == null) {
         this.removeKey(10190);
      } else {
         this.setString(10190, value);
      }
   }

   public final void setProxyAuth(String value) {
      if (value == null) {
         this.removeKey(10200);
      } else {
         this.setString(10200, value);
      }
   }

   /**
    * Any non-null value makes toString append " HTTP", and null removes that suffix.
    */
   public final void setHttpVersion(String value) {
      if (value == null) {
         this.removeKey(10210);
      } else {
         this.setString(10210, value);
      }
   }

   public final void setLocalPortRange(Integer value) {
      if (value == null) {
         this.removeKey(10220);
      } else {
         this.setInt(10220, value.intValue());
      }
   }

   public final void setPath(String value) {
      if (value == null) {
         this.removeKey(10240);
      } else {
         this.setString(10240, value);
      }
   }

   public final void setAuthFile(String value) {
      if (value == null) {
         this.removeKey(10250);
      } else {
         this.setString(10250, value);
      }
   }

   public final void setCertFile(String value) {
      if (value == null) {
         this.removeKey(10260);
      } else {
         this.setString(10260, value);
      }
   }

   public final void setKeyFile(String value) {
      if (value == null) {
         this.removeKey(10270);
      } else {
         this.setString(10270, value);
      }
   }

   public final void setSocksPort(Integer value) {
      if (value == null) {
         this.removeKey(10290);
      } else {
         this.setInt(10290, value.intValue());
      }
   }

   public final void setDnsEnabled(Boolean value) {
      if (value == null) {
         this.removeKey(10300);
      } else {
         this.setBoolean(10300, value.booleanValue());
      }
   }

   /**
    * Presence of key 10280 also drives the " SOCKS" suffix in toString, so setting a value here
    * changes the label and clearing it removes the suffix.
    */
   public final void setPkcs12(String value) {
      if (value == null) {
         this.removeKey(10280);
      } else {
         this.setString(10280, value);
      }
   }

   public final void setTlsAuth(String value) {
      if (value == null) {
         this.removeKey(10310);
      } else {
         this.setString(10310, value);
      }
   }

   public final void setTlsCrypt(String value) {
      if (value == null) {
         this.removeKey(10320);
      } else {
         this.setString(10320, value);
      }
   }

   public final void setSocksUser(String value) {
      if (value == null) {
         this.removeKey(10350);
      } else {
         this.setString(10350, value);
      }
   }

   public final void setRouteAll(Boolean value) {
      if (value == null) {
         this.removeKey(10360);
      } else {
         this.setBoolean(10360, value.booleanValue());
      }
   }

   public final void setSocksPassword(String value) {
      if (value == null) {
         this.removeKey(10370);
      } else {
         this.setString(10370, value);
      }
   }

   /**
    * Expects the parser to be positioned on a connection start tag, otherwise require throws. The
    * id comes straight from the attribute and no random id is made, so a profile written and read
    * back stays equal to the original. Children are read until the matching end tag: non-start
    * events are passed over, HttpCustomHeaders is handled here, and every other child element is
    * handed to the inherited readFromXml.
    */
   public ConnectionProfile(XmlPullParser parser) throws Throwable {
      super();
      this.customHeaders = new ArrayList();
      parser.require(XmlPullParser.START_TAG, null, "connection");
      this.id = parser.getAttributeValue((String) null, "id");

      while(parser.next() != XmlPullParser.END_TAG) {
         if (parser.getEventType() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            // 167669517 is the hash code of "HttpCustomHeaders"
            if (name != null && name.hashCode() == 167669517 && name.equals("HttpCustomHeaders")) {
               // The inner loop stops at the HttpCustomHeaders end tag, after which the outer loop
               // resumes with the next sibling.
               while(parser.next() != XmlPullParser.END_TAG) {
                  if (parser.getEventType() == XmlPullParser.START_TAG) {
                     if (Intrinsics.areEqual(parser.getName(), "header")) {
                        // Only children named header are parsed. Any other child is skipped with
                        // its whole subtree, so its nested tags cannot end the inner loop early.
                        String text = XmlParserUtils.readText(parser);

                        // A header whose text HttpHeader rejects with any exception is dropped
                        // silently, and the remaining headers still load.
                        try {
                           HttpHeader h = new HttpHeader(text);
                           this.customHeaders.add(h);
                        } catch (Exception e) {
                        }
                     } else {
                        XmlParserUtils.skipSubTree(parser);
                     }
                  }
               }
            } else {
               super.readFromXml(parser);
            }
         }
      }

   }

   /**
    * Copies the inherited options through the superclass, then takes a new random id so the copy
    * is a distinct profile under equals and hashCode. The header list is a new ArrayList holding
    * the same HttpHeader objects, so adding or removing headers on one profile leaves the other
    * untouched.
    */
   public ConnectionProfile(ConnectionProfile profile) {
      super(profile);
      this.id = UUID.randomUUID().toString();
      this.customHeaders = new ArrayList((Collection)profile.customHeaders);
   }
}
