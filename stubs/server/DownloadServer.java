/*
 * Stand-in for the game's download server, which cannot be had here. One HTTP server on
 * 127.0.0.1 answers both what the phone asks its gateway for: the resolver (/wans/resolve2, whose
 * header wansaddr gives the game server's URL prefix) and the game server (a POST of the session
 * key, the installed pack or -1, and the saved "save" blob). The answer is a new session key and
 * the "RPG" package that GameScreen.parsePackage reads, built from the folder packs/<id>/: its
 * pack.pkg is the pack's data, every other file a named file, and "save" is made from the request.
 *
 * java -cp target/classes server.DownloadServer [port] [packs folder]
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DownloadServer
{
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8172;
		File packs = new File(args.length > 1 ? args[1] : "stubs/packs");
		System.out.println("download server on 127.0.0.1:" + DownloadServer.start(port, packs).getAddress().getPort());
	}

	/**
	 * Starts the server on the given port (0 for a free one) over the given packs folder.
	 */
	public static HttpServer start(int port, final File packs) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", (HttpExchange exchange) ->
		{
			byte[] body = new byte[0];
			if(exchange.getRequestURI().getPath().equals("/wans/resolve2"))
			{
				exchange.getResponseHeaders().set("wansaddr", "http://game.example/rpg?id=");
			}
			else
			{
				String query = exchange.getRequestURI().getQuery();
				String id = query.substring(query.indexOf("id=") + 3, query.indexOf('&'));
				body = DownloadServer.answer(exchange.getRequestBody(), new File(packs, id));
			}
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		return server;
	}

	/**
	 * The answer to the game server's POST for the pack kept in the given folder.
	 */
	public static byte[] answer(InputStream request, File pack) throws IOException
	{
		DataInputStream in = new DataInputStream(request);
		int key = in.readInt();
		int downloads = in.readShort() == -1 ? 0 : in.readShort();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("RPG");
		File[] files = pack.listFiles((File dir, String name) -> !name.equals("pack.pkg"));
		out.writeByte(files == null ? 1 : 0);
		out.writeInt(0);
		out.writeShort(0);
		out.writeShort(0);
		if(files == null)
		{
			out.writeUTF("没有找到这个案件，请稍后再试。");
		}
		else
		{
			Arrays.sort(files);
			byte[] data = Files.readAllBytes(new File(pack, "pack.pkg").toPath());
			out.writeShort(data.length);
			out.write(data);
			out.writeShort(0);
			out.writeShort(files.length + 1);
			for(File file : files)
			{
				out.writeUTF(file.getName());
			}
			out.writeUTF("save");
			for(File file : files)
			{
				data = Files.readAllBytes(file.toPath());
				out.writeShort(data.length);
				out.write(data);
			}
			// save: how many times this phone has downloaded a pack
			out.writeShort(2);
			out.writeShort(downloads + 1);
		}
		byte[] result = bytes.toByteArray();
		result[4] = (byte)(result.length >> 24);
		result[5] = (byte)(result.length >> 16);
		result[6] = (byte)(result.length >> 8);
		result[7] = (byte)result.length;
		for(int i = 0; i < result.length; i++)
		{
			result[8 + i % 2] ^= i == 8 || i == 9 ? 0 : result[i];
		}
		bytes.reset();
		out.writeInt(key + 1);
		out.write(result);
		return bytes.toByteArray();
	}
}
