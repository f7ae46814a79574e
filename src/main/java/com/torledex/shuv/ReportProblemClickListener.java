/*
 * Encrypts the service log with a fixed RSA public key, writes the ciphertext to
 * problemDetails.log on external storage, and opens a share chooser to email it as an attachment.
 * Any exception along the way is caught, after which nothing further happens.
 */
package com.torledex.shuv;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

class ReportProblemClickListener implements View.OnClickListener {
	
	final ChatFragment fragment;

	ReportProblemClickListener(ChatFragment chatFragment) {
		fragment = chatFragment;
	}

	@Override
	public void onClick(View v) {
		BigInteger modulus = new BigInteger(
				"E47E3FECDB101892FB4C7D30EEF84C6FEEA2E76038E142642F57F8C7CFF94DD0"+
				"3A332EC228430B89EAF172258EC39B73E7887C058E10D34E4C8BCCD3417B6A87"+
				"EB60C838F167618F5A1BC82F48B3702FDE3BA856C33B95126C45E33E583FCD92"+
				"FFB1A0A2B2D2AA6DF5AF8AE8F5193F246CCC49636BBA2D0C633379B190F797A9", 16);
		BigInteger exponent = new BigInteger("010001", 16);   		        
		RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);            		                    
		KeyFactory factory;
		try {
			factory = KeyFactory.getInstance("RSA");
			RSAPublicKey publicKey = (RSAPublicKey)factory.generatePublic(spec);		            		        					
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);		    	                
			int blockSize = cipher.getBlockSize();
			// outputSize is the ciphertext length per block; for example, a reported block size of
			// 117 gives 128, and a 300-byte log then needs ceil(300/117) = 3 blocks and a 384-byte
			// output buffer.
			int outputSize = blockSize+11;
			String log = ShuvService.getInstance().getLog();
			byte[] plainBytes = log.getBytes("UTF-8");
			int plainSize = plainBytes.length;
			// An empty log gives zero blocks, an empty buffer, no pass through the loop and an
			// empty file.
			int numBlocks = (int)Math.ceil((float)plainSize/(outputSize-11));
			byte[] encryptedBytes = new byte[outputSize*numBlocks];		    	                
			// Encrypt the log block by block; each block loses 11 bytes to PKCS#1 padding
			int bytesTotal = 0, blockStart = 0, blockRem;
			while (bytesTotal < encryptedBytes.length) {
				blockRem = plainSize-blockStart;
				// The last block takes only the remaining bytes, 66 in the example (300 - 2*117).
				int blockSize2 = Math.min(outputSize-11, blockRem);		            			
				int bytesWritten = cipher.doFinal(plainBytes, blockStart, blockSize2,
						encryptedBytes, bytesTotal);
				bytesTotal += bytesWritten;
				// Moves the plain offset by the ciphertext length less the 11 padding bytes, which
				// is one plain block when each call writes outputSize bytes.
				blockStart += bytesWritten-11;
			}												
			File path = new File(Environment.getExternalStorageDirectory(), "problemDetails.log");   											
			try (FileOutputStream stream = new FileOutputStream(path)) {
				stream.write(encryptedBytes);
			}
			Intent requestIntent = new Intent(Intent.ACTION_SEND);
			requestIntent.setType("application/octet-stream");											
			requestIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "android@app.example" });
			requestIntent.putExtra(Intent.EXTRA_SUBJECT, fragment.getString(R.string.problem_report));
			requestIntent.putExtra(Intent.EXTRA_TEXT, fragment.getString(R.string.problem_report_prompt));
			requestIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(path));
			fragment.startActivity(Intent.createChooser(requestIntent, ""));
			// Set only after the chooser has been launched.
			fragment.pendingKeyboard = true;
		} catch (Exception e) {
		}											
		
	}
}
