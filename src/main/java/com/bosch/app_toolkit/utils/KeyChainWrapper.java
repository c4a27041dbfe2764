package com.bosch.app_toolkit.utils;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Log;
import android.widget.Toast;

import com.bosch.app_toolkit.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

/**
 * KeyChain wrapper for java <-> jni
 */
public class KeyChainWrapper
{
    private static String TAG = "KeyChain";

    private KeyStore keyStore_;
    private String   alias_; // refers to specific key
    long ptr_;

    Context ctx_;

    /**
     * constructs JNI KeyChainWrapper
     *
     * @param pCallback JNI callback object
     * @param pAlias alias under which the key is stored
     */
    public KeyChainWrapper( final long pCallback, final String pAlias )
    {
        ctx_ = MainActivity.getContext();
        ptr_ = pCallback;
        alias_ = pAlias;

        try
        {
            keyStore_ = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore has to be loaded, with no input stream, before aliases can be
            // queried.
            keyStore_.load(null);

            // if key stored in keychain does not exists -> creae it
            if ( !keyStore_.containsAlias(alias_) )
            {
                // A pair is generated only when the alias is absent, so later instances with the
                // same alias reuse the stored key.
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add( Calendar.YEAR, 50 ); // valid for 50 years....

                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder( ctx_ )
                        .setAlias(alias_)
                        .setSubject(
                                new X500Principal(
                                        "CN=Example Vendor App, " +
                                                "O=Example Vendor" ) )
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate( start.getTime() )
                        .setEndDate( end.getTime() )
                        .build();

                KeyPairGenerator gen = KeyPairGenerator.getInstance(
                        "RSA", "AndroidKeyStore" );
                gen.initialize( spec );
                gen.generateKeyPair();
            }
        }
        catch ( Exception ex )
        {
            // Failures are reported but not rethrown. keyStore_ can stay null, and encrypt and
            // decrypt then return empty arrays.
            Toast.makeText( ctx_, "Exception " + ex.getMessage() + " occured", Toast.LENGTH_LONG ).
                show();
            Log.e( TAG, Log.getStackTraceString( ex ) );
        }
    }

    /**
     * Retrieves the public key stored under the alias and encrypts data with it.
     *
     * @param data Plain data to be encrypted
     * @return Encrypted data, or an empty array on failure.
     */
    public byte[] encrypt( final byte[] data )
    {
        try
        {
            // Encryption needs only the public key taken from the entry's certificate.
            KeyStore.PrivateKeyEntry entry =
                    (KeyStore.PrivateKeyEntry) keyStore_.getEntry(alias_, null);
            RSAPublicKey publicKey =
                    (RSAPublicKey) entry.getCertificate().getPublicKey();

            // PKCS#1 v1.5 padding uses 11 bytes, so with a 2048-bit key one call encrypts at most
            // 245 bytes of data.
            Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            input.init( Cipher.ENCRYPT_MODE, publicKey );

            ByteArrayOutputStream bytes_out = new ByteArrayOutputStream();
            CipherOutputStream cipher_out = new CipherOutputStream( bytes_out, input );
            cipher_out.write( data );

            // Closing runs the cipher's final step; only after this does bytes_out hold the
            // ciphertext.
            cipher_out.close();
            byte[] output_bytes = bytes_out.toByteArray();
            bytes_out.close();

            return output_bytes;
        }
        catch ( Exception ex )
        {
            Log.e( TAG, Log.getStackTraceString( ex ) );
        }
        // A successful RSA encryption is as long as the key modulus, so an empty result marks
        // failure.
        return new byte[0];
    }

    /**
     * Retrieves a private key from the Android KeyStore by alias name and uses
     * it to decrypt the given input data.
     *
     * @param data Encrypted data
     * @return Decrypted data, or an empty array on failure.
     */
    public byte[] decrypt( final byte[] data )
    {
        try
        {
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore_.getEntry(alias_, null);

            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            output.init( Cipher.DECRYPT_MODE, entry.getPrivateKey() );

            CipherInputStream cipher_in = new CipherInputStream( new ByteArrayInputStream( data ), output );

            ArrayList<Byte> bytes = new ArrayList<Byte>();
            int read;
            // Reads one byte at a time into a boxed list that is copied into a plain array below.
            while ( ( read = cipher_in.read() ) != -1)
                bytes.add( (byte)read );

            final int length = bytes.size();

            byte[] result_bytes = new byte[ length ];
            for ( int i = 0; i < length; ++i )
                result_bytes[ i ] = bytes.get( i );

            cipher_in.close();

            return result_bytes;
        }
        catch ( Exception ex )
        {
            Log.e( TAG, Log.getStackTraceString( ex ) );
        }
        // An empty plaintext also decrypts to an empty array, so emptiness alone does not signal
        // failure.
        return new byte[0];
    }
}
