/*
 * Uploads the device address book, read through the platform ContactList class, to "/address" in
 * append mode. The body is deflated and, when encryptPayload is set, encrypted. execute creates
 * the ContactList from the account's OS version value and reads the saved timestamp. It uploads
 * only when there are contacts. It then stores that timestamp through account.setOsVersion,
 * flushes the settings and sends an event. The ContactList exists only while execute runs; it is
 * destroyed in finally. writeRequestBody therefore relies on being reached from inside execute.
 * The server's reply is ignored.
 */
package unnamed;

import com.samsung.chaton.ContactList;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;

public final class ContactListUploadCommand extends AddressBookUploadCommand
{
        public ContactListUploadCommand(final SsmImClient client, final boolean sent)
        {
                super(client);
                this.sent = sent;
                encryptPayload = true;
        }

        public final String getUrlPath()
        {
                return "SsmSendAddrBookCommand";
        }

        private String[] ssParams =
        { "uid", null, "param", null };

        /**
         * Key/value pairs that buildFormBody turns into the value of the "param" query entry;
         * slots 1 and 3 are refilled on each call.
         */
        private String[] ssModeParams =
        { "imei", null, "mode", null };

        private Object contactList = null;

        public final String getRequestUrl()
                throws AppException
        {
                ssModeParams[1] = owner.account.getImei();
                ssModeParams[3] = "append";
                ssParams[1] = owner.account.getUid();
                ssParams[3] = buildFormBody(ssModeParams);
                return buildUrl("/address", ssParams, true);
        }

        public final OutputStream writeRequestBody(final HttpConnection connection)
                throws IOException
        {
                OutputStream buffer = null;

                // contactList is set only inside execute, so a body written outside that call
                // fails here with an IOException.
                if (contactList == null)
                {
                        throw new IOException("com.samsung.chaton.ContactList is null");
                }

                try
                {
                        final ContactList contacts = (ContactList)contactList;
                        final byte[] jsonContent = contacts.getJSONItems();
                        Log.write("ContactList.getJSONItems: " + (jsonContent == null ? "null" : jsonContent.length + " bytes"));

                        // When ContactList returns no JSON, nothing is written and the method
                        // returns null.
                        if (jsonContent != null)
                        {
                                // Binary body is compressed
                                connection.setRequestProperty("Content-Encoding", "deflate");
                                final ExposedByteArrayStream byteCache;
                                // The memory buffer starts at a quarter of the raw JSON size, for
                                // example 1000 bytes for 4000 bytes of JSON.
                                OutputStream outStream = buffer = byteCache = new ExposedByteArrayStream(jsonContent.length / 4);

                                if (encryptPayload)
                                {
                                        final CbcBlockCipher cipher = createEncryptor();
                                        outStream = buffer = new CipherOutputStream(outStream, cipher, true);
                                }

                                // The streams are layered as deflate, then cipher, then memory.
                                // Data is therefore compressed first and encrypted second.
                                final DeflateOutputStream cmpStream = new DeflateOutputStream(outStream, true);
                                buffer = cmpStream;
                                cmpStream.write(jsonContent);
                                // Closing finishes the deflate stream, so the remaining compressed
                                // output reaches byteCache before its count is read.
                                cmpStream.close();
                                // Cleared so that a later IOException does not close the finished
                                // in-memory chain in the catch block.
                                buffer = null;

                                final byte[] finalData = byteCache.getBuffer();
                                final int dataLength = byteCache.getCount();
                                // The declared length is the compressed, and possibly encrypted,
                                // size, and it is set before the connection's output stream is
                                // opened.
                                HttpRequests.setContentLength(connection, dataLength);
                                outStream = buffer = ((OutputConnection)connection).openOutputStream();
                                outStream.write(finalData, 0, dataLength);
                                outStream.flush();
                                writeRequestBody(connection, "ContactList.getJSONItems compressed: " + dataLength + " bytes");
                        }
                }
                catch (IOException e)
                {
                        // Closes whichever stream buffer points to at the moment of failure, then
                        // rethrows the original exception.
                        HttpJsonRequest.closeQuietly(buffer, true);
                        throw e;
                }

                // Returns the connection's output stream, which is left open, or null when there
                // was no JSON.
                return buffer;
        }

        public final void execute()
                throws AppException
        {
                final UserProfile account = owner.account;

                try
                {
                        // If the platform lacks this class, the exception is caught below and
                        // reported as AppException code Integer.MAX_VALUE.
                        Class.forName("com.samsung.chaton.ContactList");
                        Log.write("Creating new com.samsung.chaton.ContactList(" + account.getOsVersion() + ')');
                        contactList = new ContactList(Long.parseLong(account.getOsVersion()));

                        // The timestamp is read before the upload and saved only after it
                        // succeeds; a failure skips saving it.
                        final String lastImport = AddressBookUploadCommand.readTimestamp();
                        final int contactCount = ((ContactList)contactList).getCount();
                        Log.write("ContactList.getCount(): " + contactCount);

                        // With zero contacts, no request is sent, but the timestamp is still saved
                        // and the event still sent.
                        if (contactCount > 0)
                        {
                                executeWithRetries(true);
                        }

                        account.setOsVersion(lastImport);
                        account.flushSettings();
                        sendEvent();
                }
                catch (AppException e)
                {
                        // Rethrown unchanged so that its code is not replaced by
                        // Integer.MAX_VALUE.
                        throw e;
                }
                catch (Exception e)
                {
                        throw new AppException(Integer.MAX_VALUE, e);
                }
                finally
                {
                        // Runs on success and on failure, so the ContactList is destroyed and the
                        // field reset either way.
                        if (contactList != null)
                        {
                                ((ContactList)contactList).destroy();
                                contactList = null;
                        }
                }
        }

        public final void onResponse(final HttpConnection connection)
                throws AppException
        {
                // The response is not evaluated
        }
}
