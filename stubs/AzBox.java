/*
 * Stand-in for the AZBox satellite receiver, a device these machines lack.
 *
 * A telnet server on port 23 that logs root in and runs a small shell over the box's state,
 * kept in memory: files and folders, disks with their partitions, mounts, the USB stick and the
 * boot settings (setxenv). It prints every command it receives.
 *
 *   java stubs/AzBox.java [key=value ...]
 *
 * ip=127.0.0.1      address to listen on (port 23)
 * pwd=azbox         root's password
 * mode=normal       normal or rescue (rescue: /mnt/root exists and the stick /dev/sda1 is mounted there;
 *                   normal: the stick is on /DATA/usb1/sda1, /dev/hda2 on /PLUGINS, /dev/hda3 on /DISK2)
 * kernel=2.6.22.19-sigma   uname -r ("sigma": official kernel, "the_ripper": Enigma2's; in normal mode the box
 *                   then greets as OpenDreambox on AZBox and logs root in without asking a password)
 * cpu=300375000     CPU frequency in Hz (347625000 is overclocked)
 * usb=2.6G          the stick's free space as df shows it, or none for no stick
 * patch=E2 by TheRipper    text at bytes 8 to 24 of patch.bin on the stick ("AZBox ..." official), or none
 * backup=false      whether jazbackup.tgz is already on the stick
 * hda=140,16,8,     partition sizes in MB of the DOM, empty for the rest (183,4,58,, is Enigma2's)
 * hdb=, sdb=        the same for a hard disk and a second USB stick, absent when not set
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

public final class AzBox implements Runnable {
	private static final int CYLINDERS = 1986;
	private static final int CYLINDER_BYTES = 16 * 63 * 512;

	private final Properties settings;
	/** Files by absolute path, contents as ISO-8859-1 text. */
	public final TreeMap files;
	private final TreeSet dirs;
	/** Mount point -> {source, type}. */
	private final LinkedHashMap mounts;
	/** Device -> the files it holds while not mounted (relative path -> content). */
	private final HashMap stores;
	/** Disk -> partitions as {number, start, end, id}. */
	private final TreeMap disks;
	/** Boot settings changed by setxenv. */
	public final Properties xenv;
	/** Every command line received, in order. */
	public final List received;

	private ServerSocket server;
	private Thread acceptor;
	// the shell's own state, one shell a telnet session
	private HashMap vars = new HashMap();
	private String cwd = "/";
	private int status = 0;
	private List tokens;
	private int pos;

	public AzBox(Properties given) {
		this.settings = new Properties();
		this.files = new TreeMap();
		this.dirs = new TreeSet();
		this.mounts = new LinkedHashMap();
		this.stores = new HashMap();
		this.disks = new TreeMap();
		this.xenv = new Properties();
		this.received = Collections.synchronizedList(new ArrayList());
		this.settings.setProperty("ip", "127.0.0.1");
		this.settings.setProperty("pwd", "azbox");
		this.settings.setProperty("mode", "normal");
		this.settings.setProperty("kernel", "2.6.22.19-sigma");
		this.settings.setProperty("cpu", "300375000");
		this.settings.setProperty("usb", "2.6G");
		this.settings.setProperty("patch", "E2 by TheRipper");
		this.settings.setProperty("backup", "false");
		this.settings.setProperty("hda", "140,16,8,");
		this.settings.putAll(given);
		String[] roots = {"/", "/dev", "/proc", "/tmp", "/mnt", "/DATA", "/DATA/usb1"};
		for (int i = 0; i < roots.length; i++)
			this.dirs.add(roots[i]);
		this.files.put("/proc/cpuinfo", "system type             : Sigma Designs SMP8634\nprocessor               : 0\n"
				+ "CPU frequency           : " + this.settings.getProperty("cpu") + " Hz\n");
		String[] disks = {"/dev/hda", "/dev/hdb", "/dev/sdb"};
		for (int i = 0; i < disks.length; i++) {
			String sizes = this.settings.getProperty(disks[i].substring(5));
			if (sizes == null)
				continue;
			String[] size = sizes.split(",", -1);
			List lines = new ArrayList();
			for (int k = 0; k < size.length; k++)
				lines.add("," + size[k] + "," + (k == 3 && size.length > 4 ? "5" : "L"));
			this.partition(disks[i], lines);
		}
		Map data = new TreeMap();
		data.put("PLUGINS/plugins.cfg", "user plugins\n");
		data.put("DISK2/channels.db", "user channels and timers\n");
		for (Iterator i = data.keySet().iterator(); i.hasNext();) {
			String name = (String) i.next();
			TreeMap store = (TreeMap) this.stores.get(name.startsWith("P") ? "/dev/hda2" : "/dev/hda3");
			if (store != null)
				store.put(name.substring(name.indexOf('/') + 1), data.get(name));
		}
		if (!"none".equals(this.settings.getProperty("usb"))) {
			TreeMap stick = new TreeMap();
			this.stores.put("/dev/sda1", stick);
			if (!"none".equals(this.settings.getProperty("patch")))
				stick.put("patch.bin", firmware(this.settings.getProperty("patch")));
			if ("true".equals(this.settings.getProperty("backup")))
				stick.put("jazbackup.tgz", pack(data));
		}
		if ("rescue".equals(this.settings.getProperty("mode"))) {
			this.execute("mkdir /mnt/root; mount -t vfat /dev/sda1 /mnt/root");
		} else {
			this.execute("mkdir /PLUGINS; mkdir /DISK2; mount -t ext3 /dev/hda2 /PLUGINS; mount -t ext3 /dev/hda3 /DISK2");
			this.execute("mkdir /DATA/usb1/sda1; mount -t vfat /dev/sda1 /DATA/usb1/sda1");
		}
	}

	/** A shell of its own on the same box. */
	private AzBox(AzBox box) {
		this.settings = box.settings;
		this.files = box.files;
		this.dirs = box.dirs;
		this.mounts = box.mounts;
		this.stores = box.stores;
		this.disks = box.disks;
		this.xenv = box.xenv;
		this.received = box.received;
	}

	/** patch.bin: a 56 byte header with the firmware's name at bytes 8 to 24, then its cramfs image. */
	private static String firmware(String name) {
		Map image = new TreeMap();
		if (name.contains("AZBox")) {
			image.put("FLASH/loader.bin", new String(new char[512 * 1024]) + "Linux 2.6.22.19-sigma kernel\n");
		} else {
			image.put("FLASH/zbimage-linux-xrpc", "Linux 2.6.22.19-the_ripper kernel\n");
			image.put("MMP/etc/inittab", "::sysinit:/etc/init.d/rcS\n");
			image.put("MMP/usr/bin/enigma2", "enigma2\n");
		}
		String header = "ZBPATCH " + (name + "                ").substring(0, 16);
		return header + new String(new char[56 - header.length()]) + pack(image);
	}

	/** The settings given as key=value. */
	public static Properties settings(String[] args) {
		Properties given = new Properties();
		for (int i = 0; i < args.length; i++)
			given.setProperty(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		return given;
	}

	public static void main(String[] args) throws IOException {
		AzBox box = new AzBox(settings(args)).start();
		System.out.println("AZBox stand-in listening on " + box.settings.getProperty("ip") + ":23");
	}

	public AzBox start() throws IOException {
		this.server = new ServerSocket(23, 5, InetAddress.getByName(this.settings.getProperty("ip")));
		this.acceptor = new Thread(this, "AzBox");
		this.acceptor.start();
		return this;
	}

	/** Stops listening; the port is free again when this returns. */
	public void close() throws Exception {
		this.server.close();
		this.acceptor.join();
	}

	public void run() {
		while (!this.server.isClosed()) {
			try {
				final Socket socket = this.server.accept();
				socket.setTcpNoDelay(true);
				new Thread("AzBox session") {
					public void run() {
						try {
							new AzBox(AzBox.this).session(socket.getInputStream(), socket.getOutputStream());
							socket.close();
						} catch (IOException e) {
						}
					}
				}.start();
			} catch (IOException e) {
			}
		}
	}

	private void session(InputStream in, OutputStream out) throws IOException {
		boolean enigma2 = "normal".equals(this.settings.getProperty("mode")) && this.settings.getProperty("kernel").contains("the_ripper");
		while (true) {
			send(out, (enigma2 ? "Welcome to OpenDreambox on AZBox\n\n" : "") + "login: ");
			String user = readLine(in, out, true);
			if (enigma2 && "root".equals(user))
				break;
			send(out, "Password: ");
			String password = readLine(in, out, false);
			if (user == null || password == null)
				return;
			if ("root".equals(user) && password.equals(this.settings.getProperty("pwd")))
				break;
			send(out, "\nLogin incorrect\n");
		}
		send(out, "\n\nBusyBox built-in shell (ash)\n\n# ");
		String line;
		while ((line = readLine(in, out, true)) != null) {
			System.out.println(line);
			this.received.add(line);
			String output;
			synchronized (this.files) {
				output = this.execute(line);
			}
			send(out, output + "# ");
		}
	}

	/** Reads a line, skipping telnet negotiation, and echoes it as the box's terminal does. */
	private static String readLine(InputStream in, OutputStream out, boolean echo) throws IOException {
		StringBuffer line = new StringBuffer();
		int ch;
		while ((ch = in.read()) != '\n') {
			if (ch == -1)
				return null;
			// Telnet option requests from the client are dropped without any reply, and the server
			// never sends options of its own, unlike a real telnet server, which negotiates them.
			if (ch == 255) {
				ch = in.read();
				if (ch >= 251 && ch <= 254)
					in.read();
			} else if (ch != '\r' && ch != 0) {
				line.append((char) ch);
			}
		}
		send(out, echo ? line + "\n" : "\n");
		return line.toString();
	}

	private static void send(OutputStream out, String text) throws IOException {
		out.write(text.replace("\n", "\r\n").getBytes("ISO-8859-1"));
		out.flush();
	}

	/** Runs a command line as the box's shell does and returns what it prints. */
	public String execute(String line) {
		this.tokens = tokenize(line);
		this.pos = 0;
		return this.list(true);
	}

	private List tokenize(String s) {
		List list = new ArrayList();
		StringBuffer word = null;
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == ' ' || c == '\t') {
				word = flush(list, word);
				i++;
			} else if (";|&<>".indexOf(c) != -1) {
				word = flush(list, word);
				// Only && and >> are read as two-character operators. || becomes two pipes, and 2>
				// becomes the word 2 followed by >, whereas a real shell treats these as "or" and
				// as a stderr redirect.
				String op = (c == '&' || c == '>') && s.startsWith("" + c + c, i) ? "" + c + c : "" + c;
				list.add(new String[] {"op", op});
				i += op.length();
			} else {
				if (word == null)
					word = new StringBuffer();
				if (c == '\'') {
					int end = s.indexOf('\'', i + 1);
					word.append(s.substring(i + 1, end));
					i = end + 1;
				} else if (c == '"') {
					for (i++; s.charAt(i) != '"';) {
						if (s.charAt(i) == '\\' && "\"$\\".indexOf(s.charAt(i + 1)) != -1) {
							word.append(s.charAt(i + 1));
							i += 2;
						} else if (s.charAt(i) == '$') {
							i = expand(s, i, word);
						} else {
							word.append(s.charAt(i++));
						}
					}
					i++;
				} else if (c == '\\') {
					word.append(s.charAt(i + 1));
					i += 2;
				} else if (c == '$') {
					i = expand(s, i, word);
				} else {
					word.append(c);
					i++;
				}
			}
		}
		flush(list, word);
		return list;
	}

	private static StringBuffer flush(List list, StringBuffer word) {
		if (word != null)
			list.add(new String[] {"word", word.toString()});
		return null;
	}

	private int expand(String s, int i, StringBuffer word) {
		int end = i + 1;
		if (s.startsWith("?", end)) {
			word.append(this.status);
			return end + 1;
		}
		while (end < s.length() && (Character.isLetterOrDigit(s.charAt(end)) || s.charAt(end) == '_'))
			end++;
		// ${name} is not expanded here. It yields a literal $ followed by {name}, whereas a real
		// shell substitutes the variable.
		String value = end == i + 1 ? "$" : (String) this.vars.get(s.substring(i + 1, end));
		word.append(value == null ? "" : value);
		return end;
	}

	private boolean at(String kind, String text) {
		if (this.pos >= this.tokens.size())
			return false;
		String[] token = (String[]) this.tokens.get(this.pos);
		return token[0].equals(kind) && token[1].equals(text);
	}

	/** Commands separated by ; or &, and if ... then ... else ... fi; run is false in a branch not taken. */
	private String list(boolean run) {
		StringBuffer out = new StringBuffer();
		while (this.pos < this.tokens.size() && !at("word", "then") && !at("word", "else") && !at("word", "fi")) {
			if (at("word", "if")) {
				this.pos++;
				out.append(list(run));
				boolean yes = this.status == 0;
				this.pos++;
				out.append(list(run && yes));
				if (at("word", "else")) {
					this.pos++;
					out.append(list(run && !yes));
				}
				this.pos++;
			} else {
				out.append(pipeline(run));
				while (at("op", "&&")) {
					this.pos++;
					out.append(pipeline(run && this.status == 0));
				}
			}
			// A trailing & only separates commands, so the command runs to completion in turn,
			// unlike sh, which runs it in the background.
			if (at("op", ";") || at("op", "&"))
				this.pos++;
		}
		return out.toString();
	}

	private String pipeline(boolean run) {
		String data = command(run, null);
		while (at("op", "|")) {
			this.pos++;
			data = command(run, data);
		}
		return data;
	}

	private String command(boolean run, String input) {
		List args = new ArrayList();
		String target = null, source = null;
		boolean append = false;
		while (this.pos < this.tokens.size()) {
			String[] token = (String[]) this.tokens.get(this.pos);
			if (token[0].equals("word")) {
				args.add(token[1]);
				this.pos++;
			} else if (token[1].startsWith(">") || token[1].equals("<")) {
				String name = ((String[]) this.tokens.get(this.pos + 1))[1];
				if (token[1].equals("<"))
					source = name;
				else
					target = name;
				append = token[1].equals(">>");
				this.pos += 2;
			} else {
				break;
			}
		}
		if (!run)
			return "";
		if (source != null && (input = (String) this.files.get(path(source))) == null)
			return fail("sh: can't open " + source + "\n", 1);
		String out = exec((String[]) args.toArray(new String[0]), input);
		if (target == null)
			return out;
		String before = (String) this.files.get(path(target));
		if (!write(target, append && before != null ? before + out : out))
			return fail("sh: can't create " + target + ": nonexistent directory\n", 1);
		return "";
	}

	private String fail(String message, int code) {
		this.status = code;
		return message;
	}

	private String path(String p) {
		List parts = new ArrayList();
		String[] names = (p.startsWith("/") ? p : this.cwd + "/" + p).split("/");
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals("..") && !parts.isEmpty())
				parts.remove(parts.size() - 1);
			else if (names[i].length() > 0 && !names[i].equals(".") && !names[i].equals(".."))
				parts.add(names[i]);
		}
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < parts.size(); i++)
			result.append('/').append(parts.get(i));
		return result.length() == 0 ? "/" : result.toString();
	}

	private static String parent(String p) {
		return p.lastIndexOf('/') == 0 ? "/" : p.substring(0, p.lastIndexOf('/'));
	}

	private boolean write(String p, String content) {
		p = path(p);
		if (!this.dirs.contains(parent(p)))
			return false;
		this.files.put(p, content);
		return true;
	}

	/** Puts a file, making its folders. */
	private void put(String p, String content) {
		for (String dir = parent(p); this.dirs.add(dir);)
			dir = parent(dir);
		this.files.put(p, content);
	}

	/** The paths of the files and folders below a folder. */
	private List below(String dir) {
		List list = new ArrayList();
		String prefix = dir.equals("/") ? "/" : dir + "/";
		list.addAll(this.files.subMap(prefix, prefix + Character.MAX_VALUE).keySet());
		list.addAll(this.dirs.subSet(prefix, prefix + Character.MAX_VALUE));
		return list;
	}

	private void remove(String p) {
		List list = below(p);
		list.add(p);
		for (Iterator i = list.iterator(); i.hasNext();) {
			Object name = i.next();
			this.files.remove(name);
			this.dirs.remove(name);
		}
	}

	/** Our archive format, for tar and the cramfs image: name, length and content of each file. */
	private static String pack(Map entries) {
		StringBuffer archive = new StringBuffer();
		for (Iterator i = entries.keySet().iterator(); i.hasNext();) {
			String name = (String) i.next();
			String content = (String) entries.get(name);
			archive.append(name).append('\n').append(content.length()).append('\n').append(content);
		}
		return archive.toString();
	}

	private String unpack(String archive, String dir, boolean verbose) {
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < archive.length();) {
			int end = archive.indexOf('\n', i);
			String name = archive.substring(i, end);
			int start = archive.indexOf('\n', end + 1) + 1;
			int length = Integer.parseInt(archive.substring(end + 1, start - 1));
			put(path(dir + "/" + name), archive.substring(start, start + length));
			if (verbose)
				names.append(name).append('\n');
			i = start + length;
		}
		return names.toString();
	}

	/** Lays out a disk's partitions from sfdisk lines ",size in MB,type"; an empty size takes the rest. */
	private void partition(String disk, List lines) {
		List parts = new ArrayList();
		int next = 1, last = CYLINDERS;
		for (Iterator i = this.stores.keySet().iterator(); i.hasNext();) {
			if (((String) i.next()).startsWith(disk))
				i.remove();
		}
		for (int n = 1; n <= lines.size(); n++) {
			String[] field = (lines.get(n - 1) + ",,").split(",", -1);
			String type = field[2];
			int id = type.equals("L") || type.length() == 0 ? 0x83 : type.equals("S") ? 0x82 : type.equals("E") ? 5 : Integer.parseInt(type, 16);
			long bytes = field[1].length() == 0 ? 0 : Long.parseLong(field[1]) * 1024 * 1024;
			int end = bytes == 0 ? last : Math.min(last, next - 1 + (int) ((bytes + CYLINDER_BYTES - 1) / CYLINDER_BYTES));
			parts.add(new int[] {n, next, end, id});
			if (id == 5) {
				last = end;
			} else {
				next = end + 1;
				this.stores.put(disk + n, new TreeMap());
			}
		}
		this.disks.put(disk, parts);
	}

	private String exec(String[] a, String input) {
		this.status = 0;
		if (a.length == 0)
			return "";
		if (a.length == 1 && a[0].matches("[A-Za-z_][A-Za-z0-9_]*=.*")) {
			this.vars.put(a[0].substring(0, a[0].indexOf('=')), a[0].substring(a[0].indexOf('=') + 1));
			return "";
		}
		String name = a[0].substring(a[0].lastIndexOf('/') + 1);
		StringBuffer out = new StringBuffer();
		switch (name) {
		case "[": {
			int k = a[1].equals("!") ? 2 : 1;
			boolean yes;
			if (a[k].equals("-d")) {
				yes = this.dirs.contains(path(a[k + 1]));
			} else {
				try {
					int left = Integer.parseInt(a[k]), right = Integer.parseInt(a[k + 2]);
					// Only -d and the numeric -eq are handled. Any other binary operator is
					// treated as -ne, whereas the real test supports many more operators.
					yes = a[k + 1].equals("-eq") ? left == right : left != right;
				} catch (NumberFormatException e) {
					return fail("sh: " + a[k] + ": bad number\n", 2);
				}
			}
			this.status = yes != (k == 2) ? 0 : 1;
			return "";
		}
		case "cd":
			if (!this.dirs.contains(path(a[1])))
				return fail("sh: cd: can't cd to " + a[1] + "\n", 2);
			this.cwd = path(a[1]);
			return "";
		case "ls": {
			// All ls flags are ignored and only bare names are printed, so -l gives no long
			// listing. A file given as the argument lists nothing instead of its own name.
			String dir = path(a[a.length - 1].startsWith("-") ? "." : a[a.length - 1]);
			TreeSet names = new TreeSet();
			for (Iterator i = below(dir).iterator(); i.hasNext();) {
				String p = (String) i.next();
				if (parent(p).equals(dir))
					names.add(p.substring(p.lastIndexOf('/') + 1));
			}
			for (Iterator i = names.iterator(); i.hasNext();)
				out.append(i.next()).append('\n');
			return out.toString();
		}
		case "cat":
			for (int i = 1; i < a.length; i++) {
				String content = (String) this.files.get(path(a[i]));
				out.append(content != null ? content : fail("cat: can't open '" + a[i] + "': No such file or directory\n", 1));
			}
			return out.toString();
		// Options such as -n and -e are printed as ordinary words, whereas real echo treats them
		// as options.
		case "echo":
			for (int i = 1; i < a.length; i++)
				out.append(i > 1 ? " " : "").append(a[i]);
			return out.append('\n').toString();
		// Folders and everything below them are removed whether or not -r is given, since every
		// flag is skipped. Real rm refuses to remove a directory without -r.
		case "rm":
			for (int i = 1; i < a.length; i++) {
				if (!a[i].startsWith("-"))
					remove(path(a[i]));
			}
			return "";
		// There is no -p option: it is taken as a folder name, and a missing parent makes the
		// command fail instead of being created.
		case "mkdir":
			if (this.files.containsKey(path(a[1])) || this.dirs.contains(path(a[1])) || !this.dirs.contains(parent(path(a[1]))))
				return fail("mkdir: can't create directory '" + a[1] + "'\n", 1);
			this.dirs.add(path(a[1]));
			return "";
		case "dd": {
			Map op = new HashMap();
			for (int i = 1; i < a.length; i++)
				op.put(a[i].substring(0, a[i].indexOf('=')), a[i].substring(a[i].indexOf('=') + 1));
			String data = (String) this.files.get(path((String) op.get("if")));
			if (data == null)
				return fail("dd: can't open '" + op.get("if") + "': No such file or directory\n", 1);
			int bs = op.containsKey("bs") ? Integer.parseInt((String) op.get("bs")) : 512;
			int from = Math.min(data.length(), op.containsKey("skip") ? bs * Integer.parseInt((String) op.get("skip")) : 0);
			int to = op.containsKey("count") ? Math.min(data.length(), from + bs * Integer.parseInt((String) op.get("count"))) : data.length();
			if (!write((String) op.get("of"), data.substring(from, to)))
				return fail("dd: can't open '" + op.get("of") + "': No such file or directory\n", 1);
			String records = (to - from) / bs + "+" + ((to - from) % bs > 0 ? 1 : 0);
			return records + " records in\n" + records + " records out\n";
		}
		case "mount": {
			if (a.length == 1) {
				for (Iterator i = this.mounts.keySet().iterator(); i.hasNext();) {
					String dir = (String) i.next();
					String[] mount = (String[]) this.mounts.get(dir);
					out.append(mount[0] + " on " + dir + " type " + mount[1] + " (rw)\n");
				}
				return out.toString();
			}
			List given = new ArrayList();
			String type = "auto";
			for (int i = 1; i < a.length; i++) {
				if (a[i].equals("-t"))
					type = a[++i];
				else if (a[i].equals("-o"))
					i++;
				else
					given.add(a[i]);
			}
			String source = (String) given.get(0), dir = path((String) given.get(1));
			TreeMap store = (TreeMap) this.stores.get(source);
			String image = (String) this.files.get(path(source));
			if (!this.dirs.contains(dir) || this.mounts.containsKey(dir) || (store == null && image == null))
				return fail("mount: mounting " + source + " on " + given.get(1) + " failed\n", 255);
			this.mounts.put(dir, new String[] {store != null ? source : path(source), type});
			if (store == null)
				return unpack(image, dir, false);
			for (Iterator i = store.keySet().iterator(); i.hasNext();) {
				String file = (String) i.next();
				put(dir + "/" + file, (String) store.get(file));
			}
			return "";
		}
		case "umount": {
			String dir = path(a[1]);
			String[] mount = (String[]) this.mounts.remove(dir);
			if (mount == null)
				return fail("umount: can't umount " + a[1] + ": Invalid argument\n", 1);
			TreeMap store = (TreeMap) this.stores.get(mount[0]);
			if (store != null) {
				store.clear();
				for (Iterator i = this.files.subMap(dir + "/", dir + "/" + Character.MAX_VALUE).keySet().iterator(); i.hasNext();) {
					String file = (String) i.next();
					store.put(file.substring(dir.length() + 1), this.files.get(file));
				}
			}
			remove(dir);
			this.dirs.add(dir);
			return "";
		}
		case "df": {
			String[] mount = (String[]) this.mounts.get(path(a[1]));
			if (mount == null)
				return fail("df: " + a[1] + ": can't find mount point.\n", 1);
			String free = "/dev/sda1".equals(mount[0]) ? this.settings.getProperty("usb") : "0";
			return "Filesystem                Size      Used Available Use% Mounted on\n"
					+ String.format("%-20s%10s%10s%10s%5s %s\n", mount[0], free, "0", free, "0%", path(a[1]));
		}
		// The kernel release is printed for any arguments, including none. Real uname with no
		// arguments prints the kernel name instead.
		case "uname":
			return this.settings.getProperty("kernel") + "\n";
		case "fdisk":
		case "sfdisk": {
			String disk = a[a.length - 1];
			if (!this.disks.containsKey(disk))
				return fail(name + ": can't open '" + disk + "'\n", 1);
			if (name.equals("sfdisk")) {
				List lines = new ArrayList();
				String[] given = input.split("\n");
				for (int i = 0; i < given.length; i++) {
					if (given[i].trim().length() > 0)
						lines.add(given[i].trim());
				}
				this.partition(disk, lines);
			}
			// Every disk reports the same fixed geometry of 1986 cylinders, whatever its name or
			// its partition table.
			out.append("\nDisk " + disk + ": " + (long) CYLINDERS * CYLINDER_BYTES / 1000000 + " MB, " + (long) CYLINDERS * CYLINDER_BYTES + " bytes\n");
			out.append("16 heads, 63 sectors/track, " + CYLINDERS + " cylinders\nUnits = cylinders of 1008 * 512 = 516096 bytes\n\n");
			out.append("   Device Boot      Start         End      Blocks  Id System\n");
			for (Iterator i = ((List) this.disks.get(disk)).iterator(); i.hasNext();) {
				int[] p = (int[]) i.next();
				String system = p[3] == 5 ? "Extended" : p[3] == 0x82 ? "Linux swap" : "Linux";
				out.append(String.format("%s%d%16d%12d%12d%4x %s\n", disk, p[0], p[1], p[2], (p[2] - p[1] + 1) * 504, p[3], system));
			}
			return out.toString();
		}
		case "tar": {
			String file = null, base = this.cwd, flags = "";
			List names = new ArrayList();
			for (int i = 1; i < a.length; i++) {
				if (a[i].equals("-C"))
					base = path(a[++i]);
				else if (a[i].startsWith("-") && file == null && (flags = a[i]).indexOf('f') != -1)
					file = a[++i];
				else
					names.add(a[i]);
			}
			boolean verbose = flags.indexOf('v') != -1 && !file.equals("-");
			// The compression flag z is ignored. The archive is read and written in the plain
			// format from pack, not as gzip.
			if (flags.indexOf('x') != -1) {
				String archive = file.equals("-") ? input : (String) this.files.get(path(file));
				if (archive == null)
					return fail("tar: can't open '" + file + "': No such file or directory\n", 1);
				return unpack(archive, base, verbose);
			}
			Map entries = new TreeMap();
			for (Iterator i = names.iterator(); i.hasNext();) {
				String given = (String) i.next(), from = path(given);
				List list = below(from);
				list.add(from);
				for (Iterator k = list.iterator(); k.hasNext();) {
					String p = (String) k.next();
					if (this.files.containsKey(p))
						entries.put((given + p.substring(from.length())).replaceFirst("^(\\.?/)+", ""), this.files.get(p));
				}
			}
			if (verbose) {
				for (Iterator i = entries.keySet().iterator(); i.hasNext();)
					out.append(i.next()).append('\n');
			}
			if (file.equals("-"))
				return pack(entries);
			if (!write(file, pack(entries)))
				return fail("tar: can't open '" + file + "'\n", 1);
			return out.toString();
		}
		case "setxenv":
			for (int i = 1; i < a.length - 1; i++) {
				if (a[i].equals("-k") && a[i + 2].equals("-v"))
					this.xenv.setProperty(a[i + 1], a[i + 3]);
			}
			return "";
		// These commands have no effect here. sleep returns at once, and mkfs.ext3 and mkswap
		// leave the files stored for a partition in place.
		case "sync":
		case "vfd_display":
		case "mkfs.ext3":
		case "mkswap":
		case "chmod":
		case "sleep":
			return "";
		default:
			// a script on the box, such as the reboot script, is taken with no output
			if (this.files.containsKey(path(a[0])))
				return "";
			// exit is not a builtin here, so it prints "not found" and the session stays open,
			// whereas real ash would end the session.
			return fail("sh: " + a[0] + ": not found\n", 127);
		}
	}
}
