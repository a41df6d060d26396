/*
 * Holds one shared set of stream credentials and turns them into an RC4 key. setLiveKey must run
 * before crypt. It decodes the live key and RC4-decrypts it under the stream id bytes, then XORs
 * the result with those same bytes to produce keyBytes. The params and headers maps and the
 * AuthListener are only stored and handed back.
 */
package tv.evnono.fiesta.crypto;

import android.util.Base64;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 安全管理
 */
public class SecurityManager
{
  private boolean ready = false;
  private byte[] keyBytes;
  private Map<String, String> params = new HashMap<String, String>();
  private Map<String, String> headers = new HashMap<String, String>();

  public String getLiveKey()
  {
    return liveKey;
  }

  private String liveKey;

  /**
   * Rc4Cipher takes keys of 1 to 256 bytes, so the stream id must have 1 to 256 characters or
   * applyKey throws.
   */
  public void setLiveKey(String liveKey, String streamId)
  {
    this.liveKey = liveKey;
    ready = true;

    byte[] key1 = toBytes(streamId);
    byte[] key2 = Base64.decode(liveKey, Base64.DEFAULT);
    applyKey(key1, key2);

    // xorWithKey changes key2 in place and returns it, so keyBytes is that same array.
    keyBytes = xorWithKey(key1, key2);

    Log.d("XQSecurity", "setLiveKey");
  }

  public void setReady(boolean ready)
  {
    this.ready = ready;
  }

  public boolean isReady()
  {
    return ready;
  }

  public interface AuthListener
  {
    public String getKey();

    public void setKey(String k);
  }

  private AuthListener provider;

  private static SecurityManager instance = new SecurityManager();

  public static SecurityManager getInstance()
  {
    return instance;
  }


  public AuthListener getProvider()
  {
    return provider;
  }


  public void setProvider(AuthListener provider)
  {
    this.provider = provider;
  }

  public Map<String, String> getParams()
  {
    return params;
  }

  public void putParam(String key, String val)
  {
    this.params.put(key, val);
  }

  public Map<String, String> getHeaders()
  {
    return headers;
  }

  public void putHeader(String key, String val)
  {
    this.headers.put(key, val);
  }

  private SecurityManager()
  {
  }

  public void crypt(byte[] inBuf, int in_offset, byte[] outBuf, int out_offset, int encrypt_len)
  {
    // A new cipher per call restarts the keystream, so every call XORs with the same bytes from
    // the start and the same call both encrypts and decrypts. keyBytes is null until setLiveKey
    // has run.
    Rc4Cipher enc = new Rc4Cipher(keyBytes);

    enc.crypt(inBuf, in_offset, outBuf, out_offset, encrypt_len);
  }


  // decrypts tempKey in place with sourceKey
  private void applyKey(byte[] sourceKey, byte[] tempKey)
  {
    Rc4Cipher temp_key_enc = new Rc4Cipher(sourceKey);

    temp_key_enc.crypt(tempKey, 0, tempKey, 0, tempKey.length);
  }

  private byte[] xorWithKey(byte[] keyBytes, byte[] temp)
  {
    int ri = 0;

    int i = 0;

    for (; i < temp.length; i++)
    {
      // The key repeats: a 5-byte temp with a 2-byte key uses key indices 0, 1, 0, 1, 0.
      temp[i] ^= keyBytes[ri];
      ri++;
      if (ri == keyBytes.length)
      {
        ri = 0;
      }
    }

    return temp;
  }

  private byte[] toBytes(String text)
  {
    byte[] myKey = new byte[text.length()];
    for (int i = 0; i < text.length(); i++)
    {
      // The cast keeps the low 8 bits of each char, so 'A' (65) gives 65 and chars above 255 lose
      // their high bits.
      myKey[i] = (byte) text.charAt(i);
    }
    return myKey;
  }
}
