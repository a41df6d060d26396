package tv.evnono.fiesta.crypto;

/**
 * RC4 keystream cipher. The same call both encrypts and decrypts, because the output is the input
 * XOR the keystream.
 */
public class Rc4Cipher
{
  /**
   * 密钥的字节流
   */
  private final byte[] keyPattern;
  /**
   * 密钥长度
   */
  private final int keyLength;
  /**
   * 内部缓冲区的状态
   */
  private final byte[] state;
  
  /**
   * RC4 算法，key 缓冲区
   * 
   * @param key
   *          Key is 1 ~ 256 bytes key.
   */
  public Rc4Cipher(byte[] key)
  {
    state = new byte[256];
    keyPattern = new byte[256];
    
    if (key.length < 1 || key.length > 256){
      throw new IllegalArgumentException("key must be between 1 and 256 bytes");
    } else {
      keyLength = key.length;
      
      for (int i = 0; i < 256; i++)
      {
        state[i] = (byte)i;
        // The key repeats to fill 256 bytes: a 3-byte key gives k0 k1 k2 k0 k1 k2 and so on.
        keyPattern[i] = key[i % keyLength];
      }
      
      int index = 0;
      for (int j = 0; j < 256; j++)
      { 
        // The mask applies after both additions, so signed bytes still sum correctly mod 256: 10 +
        // (byte) 0xF0 (-16) + 20 = 14.
        index = index + state[j] + keyPattern[j] & 0xff;
        
        // swap
        byte temp = state[index];
        state[index] = state[j];
        state[j] = temp;
      }
    }
  }
  
  /**
   * @param inBuf
   *          Input buffer
   * @param in_offset
   *          Start offset
   * @param outBuf
   *          Output buffer
   * @param out_offset
   *          Start offset
   * @param encrypt_len
   *          Encrypt length
   */
  public void crypt(byte[] inBuf, int in_offset, byte[] outBuf, int out_offset, int encrypt_len)
  {
    // The permutation carries over from earlier calls on this instance. Only the two counters
    // restart at zero.
    int x = 0; 
    int y = 0;
    
    for (int n = 0; n < encrypt_len; ++n)
    {
      y++;
      y &= 0xFF;
      
      x = x + state[y] & 0xff;
      
      // swap state[x] and state[y]
      byte temp = state[x];
      state[x] = state[y];
      state[y] = temp;
      
      int z = state[y] + state[x] & 0xff;
      int k = state[z];
      // Each input byte is read before its output slot is written, so inBuf and outBuf may be the
      // same array at the same offset.
      int p = inBuf[in_offset+n];
      int q = p ^ k;
      
      outBuf[out_offset+n] = (byte)q;
    }
  }
}
