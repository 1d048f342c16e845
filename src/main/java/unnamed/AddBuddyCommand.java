/*
 * Sends one request to add a contact and passes the outcome to the owner. waitUntilReady runs the
 * request through executeWithRetries. It records any AppException's code and message on a
 * ReadRecordsCommand built from the tags and address. It then gives that object to the owner,
 * whether or not the call failed. getRequestUrl, getRequestBody and onResponse supply the URL, the
 * JSON body and the reply handling. A reply holding a non-empty "buddy" array also queues a
 * BuddyListRequest.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

public final class AddBuddyCommand extends HttpJsonRequest
{
        private final String buddyName;
        private final String buddyAddress;
        private final String[] tags;

        public AddBuddyCommand(final SsmImClient client, final String buddyName_, final String buddyAddress_, final String[] tags_)
        {
                super(client);
                buddyName = buddyName_;
                buddyAddress = buddyAddress_;
                tags = tags_;
                encryptPayload = true;
        }

        public final String getUrlPath()
        {
                return "SsmAddContactCommand";
        }

        public final void waitUntilReady()
        {
                // The error holder is created before the request runs so that a failure from
                // executeWithRetries has somewhere to be recorded.
                final ErrorReporter errorHandler = new ReadRecordsCommand(owner, tags, buddyAddress);

                try
                {
                        executeWithRetries(true);
                }
                catch (AppException e)
                {
                        errorHandler.setError(e.errorCode, e.getMessage());
                }

                owner.addResponse(errorHandler);
        }

        public final String getRequestBody()
        {
                String retVal = null;
                final StringBufferWriter sbw = new StringBufferWriter(200);
                final XmlWriter writer = new XmlWriter(sbw);

                try
                {
                        writer.beginObject();

                        writer.key("address");
                        writer.startArray();
                        writer.beginObject();

                        // An empty name or address leaves its key out. With both empty, the body
                        // becomes {"address":[{}]}.
                        if (StringUtil.isNotEmpty(buddyName))
                        {
                                writer.key("name");
                                writer.value((Object)buddyName);
                        }

                        if (StringUtil.isNotEmpty(buddyAddress))
                        {
                                writer.key("value");

                                // A leading "+" is added only when it is missing, so "12345" is
                                // sent as "+12345" and "+12345" is sent unchanged.
                                if (buddyAddress.startsWith("+"))
                                {
                                        writer.value((Object)buddyAddress);
                                }
                                else
                                {
                                        writer.value((Object)("+" + buddyAddress));
                                }
                        }

                        writer.endObject();
                        writer.endArray();
                        writer.endObject();

                        // retVal is set only after every writer call has succeeded, so a
                        // JsonException at any step returns null instead of partial text.
                        retVal = sbw.toString();
                }
                catch (JsonException e)
                {
                        // Leaves retVal null
                }

                return retVal;
        }

        /**
         * The entries alternate key and value. Slots 1 and 3 are overwritten on each getRequestUrl
         * call, so this array is shared across calls on one instance.
         */
        private String[] ssParams =
        { "uid", null, "param", null };

        public final String getRequestUrl()
                throws AppException
        {
                ssParams[1] = owner.account.getUid();
                ssParams[3] = encryptParamString("imei=" + owner.account.getImei());
                return buildUrl("/v2/buddy", ssParams, true);
        }

        public final void onResponse(final HttpConnection connection)
                throws AppException
        {
                final JsonObject response;
                int responseCode;

                try
                {
                        responseCode = connection.getResponseCode();
                }
                catch (Exception e)
                {
                        // A failure to read the status code is wrapped as error code 2.
                        throw new AppException(2, e);
                }

                // A 204 reply is treated as failure code 4 before any parsing is attempted.
                if (responseCode == HttpConnection.HTTP_NO_CONTENT)
                {
                        throw new AppException(4, "Empty add buddy response.");
                }

                if ((response = parseJsonResponse(connection, false)) == null)
                {
                        throw new AppException(4, "Invalid JSON response");
                }

                final JsonArray buddies;

                // A missing or empty buddy array is accepted without any error and without any
                // follow-up request.
                if ((buddies = response.getArray("buddy")) != null && buddies.size() > 0)
                {
                        owner.addResponse(new BuddyListRequest(owner, response, true, owner.account.getDeviceId()));
                }
        }
}
