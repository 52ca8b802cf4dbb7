/*
 * Posts a game score to a web script in the background. The static setters supply account fields,
 * and submitScore builds the form body and script address into shared static fields. send then
 * starts a thread whose run makes one HTTP POST of that body and sets finished when done. The
 * connection fields and the running flag are static, so every instance shares them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreSubmitter implements Runnable
{
	/**
	 * -99 marks an id as not set; submitScore does nothing until client, password and game are all
	 * set.
	 */
	private static int gameId = -99;
	private static int subGameId = -99;
	private static int clientId = -99;
	private static String password = "";
	private static String version = "11";
	private static String baseUrl = "http://www.scores.example/";
	private static String response;
	private static Thread worker = null;
	private static String scriptUrl;
	public static String query;
	private static boolean running = false;
	/**
	 * send sets this false and the worker sets it true when it ends, whether the post succeeded or
	 * failed, so callers can poll it.
	 */
	public boolean finished;

	public ScoreSubmitter()
	{
		worker = null;
	}

	public static void setGameId(int g)
	{
		gameId = g;
	}

	public static void setSubGameId( int g)
	{
		subGameId = g;
	}

	public static void setClientId(int c)
	{
		clientId = c;
	}

	public static void setPassword( String p)
	{
		password = p;
	}

	public final void send()
	{
		finished = false;
		// Clearing worker lets startThread create a new thread even if an earlier one is still
		// alive; that older thread's loop test then fails because worker no longer names it.
		worker = null;
		startThread();
	}

	private void startThread()
	{
		if (worker == null)
		{
			worker = new Thread(this);
			running = true;
			worker.start();
		}
	}

	public static void submitScore( String pid, int score, String scp)
	{
		if( clientId == -99) return;
		if (password.length() == 0) return;
		if (gameId == -99) return;

		String fields = new StringBuffer().append("gid=").append(gameId).toString();
		fields = new StringBuffer().append(fields).append("&cid=").append(clientId).toString();
		fields = new StringBuffer().append(fields).append("&cpw=").append(encode(password)).toString();
		// A negative sub-game id leaves the sgd field out.
		if( subGameId >= 0)
			fields = new StringBuffer().append(fields).append("&sgd=").append(subGameId).toString();
		fields = new StringBuffer().append(fields).append("&pid=").append(encode(pid)).toString();
		fields = new StringBuffer().append(fields).append("&score=").append(Integer.toString(score)).toString();
		fields = new StringBuffer().append(fields).append("&scp=").append(encode(scp)).toString();
		fields = new StringBuffer().append(fields).append("&rxv=").append(version).toString();

		// scriptUrl and query stay set after this call, so a later send reposts the same score.
		scriptUrl = new StringBuffer().append(baseUrl).append("rxscadd.php").toString();
		query = fields;
	}

	// A field's value for the form body: its bytes, with all but letters, digits and -_.* as %XX,
	// so that an '&', '=', '+' or '%' in a name stays in it
	private static String encode( String value)
	{
		String hex = "0123456789ABCDEF";
		byte[] bytes = value.getBytes();
		StringBuffer encoded = new StringBuffer();
		for ( int i = 0; i < bytes.length; i++)
		{
			int b = bytes[i] & 255;
			if( (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) >= 0)
				encoded.append((char) b);
			else
				encoded.append('%').append(hex.charAt(b >> 4)).append(hex.charAt(b & 15));
		}
		return encoded.toString();
	}

	public final void run()
	{
		HttpConnection connection = null;
		DataInputStream inputStream = null;
		DataOutputStream outputStream = null;
		StringBuffer input = new StringBuffer();

		response = "";

		Thread myThread = Thread.currentThread();
		// The finally block clears running, so this loop body runs at most once per thread.
		while ((worker == myThread) && running)
		{
			try
			{
				// If submitScore has not built a query, this throws, and the catch and finally
				// still mark the worker finished.
				query.getBytes();
				connection = (HttpConnection) Connector.open(scriptUrl);

				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				outputStream = connection.openDataOutputStream();
				outputStream.write(query.getBytes());
				outputStream.close();

				inputStream = new DataInputStream(connection.openInputStream());

				int nextByte;
				// Each byte becomes one char, with no character decoding.
				while ((nextByte = inputStream.read()) != -1)
				{
					input.append((char) nextByte);
				}
				response = input.toString();
				try
				{
					if( response != "")
					{
						Integer.parseInt(response.substring(0, 3));
						response.substring(4, response.length());
					}
				}
				catch( Exception exception){}
			}
			catch (Exception exception)
			{
				running = false;
			}
			finally
			{
				// Each close sits in its own try, so a failing close does not skip the others or
				// the finished flag below.
				try
				{
					if( connection != null)
						connection.close();
					connection = null;
				}
				catch(IOException e ){}
				try
				{
					if( inputStream != null)
						inputStream.close();
					inputStream = null;
				}
				catch(IOException e ){}
				try
				{
					if( outputStream != null)
						outputStream.close();
					outputStream = null;
				}
				catch(IOException e ){}
				running = false;
				finished = true;
			}
		}
	}
}
