/*
 * Runs the download list screen and the transfers behind it. All tasks sit in the static tasks
 * vector as Track objects. The kind field separates local downloads (0), remote list items (1) and
 * saved files (2); kind 3 tasks are dropped from the list when they finish. The list is persisted
 * by saveTasks and loadTasks, and buildPage and paintItem draw it as four category rows, with the
 * open category's task rows under it. Local downloads run on CardContext threads that schedule
 * starts, at most two at a time, and those threads copy data through transfer. upload posts queued
 * files in numbered chunks. A worker thread in syncLoop posts queued remote requests and merges
 * the parsed reply back into tasks. ensureWorker must run before enqueue, because it creates the
 * queues that enqueue and syncLoop share.
 */
package unnamed;

import cn.uc.application.app.WebClient;
import cn.uc.launcher.FileLauncher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class DownloadPage extends BaseScreen implements CommandListener {
	
	/**
	 * Built by the static initializer with the plain constructor; the menu-building constructor,
	 * showContextMenu and onCommand replace it with the screen whose menu is in use.
	 */
	public static DownloadPage instance;
	static{
		instance = new DownloadPage(AppContext.getInstance());
	}
	/**
	 * Every kind of task shares this one vector, so category counts, scheduling and persistence
	 * all filter it by kind and status.
	 */
	public static Vector tasks = new Vector();
	
	/**
	 * Each element is a String[2] of {session id, file path}, added by addUpload and walked in
	 * order by upload.
	 */
	private Vector uploadParts = new Vector();
	
	private WebPage page = null;
	
	private CardContext effect = null;
	
	/**
	 * Set to 1 by addUpload for a non-empty path; isUploadPending reports it.
	 */
	private byte state = 0;
	
	/**
	 * Holds the boundary bytes from buildUploadHeader only while upload runs; it is cleared when
	 * all parts are done.
	 */
	private byte[] uploadBuffer = null;
	
	/**
	 * 	上传时数据包长度
	 */
	public static int chunkSize = 20*1024;
	
	private Menu[] menus = null;
	
	private Object pendingArgs = null;
	
	/**
	 * The category currently open: 1 to 4, the same values buildPage uses as row tags; 0 means
	 * every category is collapsed.
	 */
	public static byte mode = 1;
	
	/**
	 * The category open before the last toggle, so that buildPage can still focus its row while
	 * mode is 0.
	 */
	private byte lastMode = 0;

	/** The category this list shows open: mode is that of the list built last (event 7's or the dock's). */
	private byte shownMode = 1;
	
	/**
	 * Recomputed by countPending as the number of kind 0 tasks with status 2; paintItem uses it
	 * both as category 2's count and to reduce category 1's count.
	 */
	private static short uploadCount = 0;
	
	/**
	 * Number of kind 2 tasks, counted again by each buildPage and adjusted by execute and
	 * removeFinished.
	 */
	private static short finishedCount = 0;
	
	/**
	 * Source of the keys in speeds, one per file loop in upload.
	 */
	private static short speedSeq = 0;
	
	/**
	 * Maps the String form of each running upload's key to its last speed in bytes per
	 * millisecond; recordSpeed sums it and removeSpeed drops an entry.
	 */
	private static Hashtable speeds = new Hashtable();
	
	private final Command openCommand = new Command(Strings.get(328), Command.OK, 1);
	
	public byte speedMode = 0;
	
	/**
	 * Serial taken from field 1 of CardContext.linkKey and sent as the sn parameter of each chunk.
	 */
	private static String sessionSn = null;
	
	private static String sessionUrl = null;
	
	/**
	 * Holds "host:port" built in the constructor, passed as the host argument of openConnection in
	 * postChunk.
	 */
	private static String sessionBoundary = null;
	
	/**
	 * Id counter for new tracks, incremented before each use and stored as a short by saveTasks.
	 */
	private static int fileCount = 0;
	
	public static String downloadDir = "/";
	
	public static String cardDir = "/";

	/**
	 * Remote requests waiting for the worker; its own monitor guards adds and waits. It is created
	 * by ensureWorker and nulled when syncLoop ends.
	 */
	private Vector pendingQueue;

	/**
	 * Remote items added by startDownload that the server has not yet answered; parseResponse
	 * removes each id it reports and drops items with status 10.
	 */
	private Vector finishedQueue;

	/**
	 * Remote items from the last parsed reply, merged into tasks as kind 1 while the synced bit is
	 * set.
	 */
	private static Vector downloadedItems;

	// bit0: remote list synced, bit1: sync thread active, bit2: request in progress,
	// bit3: last request succeeded, bit4: request failed, bit5: traffic hint shown
	private static byte flags;

	/**
	 * Link shown in category 4 while the list is not synced; taken from a result with act_count 2.
	 */
	private String serviceLink;

	/**
	 * Value from child 1 of the last list reply, sent back in the next list request.
	 */
	private String pendingExtra;

	/**
	 * Value from child 3 of the last list reply, sent back in the next list request; it is cleared
	 * when a request fails three times.
	 */
	private String pendingUrl;

	/**
	 * Value from child 4 of a result entry, sent back with the next list request.
	 */
	private int selectRequest;

	/**
	 * Text of the link shown at the foot of category 4; sessionT holds its target.
	 */
	private String sessionS;

	private String sessionT;

	/**
	 * Thread started by ensureWorker; while it is alive, no second one is created.
	 */
	private Thread worker;

	/**
	 * Repeats TimerJob every 10 s while remote items are still changing; it is cancelled after 60
	 * s without user action or when another category is shown.
	 */
	private Timer timer;
	
	/**
	 * Set by every remote user action; onTimer compares against it to stop polling.
	 */
	private long lastActionTime;

	/**
	 * Most requests packed into one POST by syncLoop.
	 */
	private static final int PENDING_MAX = 10;

	private SiteConfig paramStore = display.getExtensions();

	/** The options menu of the list, rebuilt for the selected row. */
	private Menu menu;

	/** Row to focus when the list is rebuilt, -1 for none. */
	private int focusRow = -1;
	
	/**
	 * Used with a live page while it is still loading, so that this screen becomes the page's
	 * node-store listener.
	 */
	public DownloadPage(AppContext display, WebPage page){
		super(display, null);
		// CardContext.linkKey is split on '|'. Field 1 is the serial, and field 2 holds
		// "host,port,path" for the upload endpoint.
		if(CardContext.linkKey != null && CardContext.linkKey.length() != 0){
			// linkKey needs at least three '|' fields, and its third needs three ',' fields; fewer
			// would throw here.
			String[] ss;
			ss = StringUtil.split(CardContext.linkKey, "|");
			sessionSn = ss[1];
			
			ss = StringUtil.split(ss[2], ",");
			String uclnk = ss[0];
			String port = ss[1];
			sessionUrl = ss[2];
			// For example, a third field of "h,80,/up" gives sessionBoundary "h:80" and sessionUrl
			// "/up".
			sessionBoundary = new StringBuffer().append(uclnk).append(":").append(port).toString();
		}
		
		this.page = page;
		// Registration happens only for a page that is neither closed nor cancelled and whose
		// current node is not of type 14.
		if(this.page != null && !this.page.isClosed() && !this.page.isCancelled()){
			byte[] res = WebPage.sizeOfNode(this.page.currentBlock, this.page.nodeIndex);
			//处理加载下载列表窗口过程中的取消或回退操作
			if(res != null && res[0] != 14) {
				this.page.nodeStore.setListener(this);
			}
		}
	}
	
	public final boolean isUploadPending(){
		return state == 1;
	}
	
	/**
	 * Posts each queued part in turn. The source is a photo byte array from aPage.forms or a file,
	 * read in pieces of up to chunkSize. The first piece starts with the boundary and a filename
	 * record, and the last ends with the boundary. Each piece goes to sessionUrl with its sequence
	 * number and an end flag. The method checks effect.isRunning before most steps and stops early
	 * once it turns false.
	 */
	public final void upload(CardContext effect,WebPage aPage){
		CardContext.addStat(CardContext.statUploads, 1L, true);
		this.effect = effect;
		if(!this.effect.isRunning()) return;
		int count = uploadParts.size();
		uploadBuffer = buildUploadHeader();
		for(int i=0;i<count&&this.effect.isRunning();i++){
			String session = ((String[])uploadParts.elementAt(i))[0];
			String path = ((String[])uploadParts.elementAt(i))[1];
			// A null path is skipped; addUpload can queue one.
			if(path == null) continue;
			boolean last = false;
			int total = 0;
			int chunkNo = 0;
			FileHandle file = null;
			InputStream input = null;
			ByteArrayInputStream memIS = null;
			byte[] buf = null;
			String fileName = path;
			int headerLen = 0;
			long nowTime = 0L;
			boolean photo = path.startsWith("photo://UC_Photo_");
			StringBuffer sb = new StringBuffer();
			short localSeq = 0;
			// At 32767 the counter starts again from 0, and this file then uses key 0 in speeds.
			if (speedSeq == 32767) {
				speedSeq = 0;
			} else {
				localSeq = ++speedSeq;
			}
			try {
				while(!last && this.effect.isRunning()){
					// Room for file bytes in one POST. With the 20-byte boundary, this is 20480 -
					// 20 = 20460, which leaves space for the trailing boundary on the last chunk.
					int free = chunkSize-uploadBuffer.length;
					byte[] dataBuf = null;
					try{
						long start = System.currentTimeMillis();
						if(photo){
							if(input == null){
								fileName = path.substring(8);
								if(aPage != null && aPage.forms != null){
									int id = Integer.parseInt(path.substring("photo://UC_Photo_".length(), path.indexOf(".png")));
									buf = (byte[])aPage.forms.elementAt(id);
								}
								if(buf != null){
									memIS = new ByteArrayInputStream(buf);
									input = new DataInputStream(memIS);
								}
							}
						}else{
							if(file == null) file = FileHandle.open(fileName, 3);
							if(input == null) input = file.openInput();
						}
						// headerLen stays 0 only before the first chunk, so only that chunk
						// carries the boundary and filename record.
						if(headerLen == 0){
							// the first chunk carries the file name
							String name = fileName.substring(fileName.lastIndexOf('/')+1,fileName.length());
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(bos);
							dos.writeByte(1);
							dos.writeUTF("filename");
							dos.writeUTF(name);
							byte[] dataElement = bos.toByteArray();
							dos.close();
							bos.close();
							bos = new ByteArrayOutputStream();
							dos = new DataOutputStream(bos);
							// The record is byte 1 plus two writeUTF strings, each with a 2-byte
							// length. For the name "a.txt" that is 1 + 10 + 7 = 18 bytes, so the
							// short holds 20 and d is 20 bytes long.
							dos.writeShort(dataElement.length+2);
							dos.write(dataElement);
							byte[] d = bos.toByteArray();
							dos.close();
							bos.close();
							// Subtracts the header bytes and the boundary that opens this chunk.
							// With the example above, free drops from 20460 to 20420.
							free = free - d.length - uploadBuffer.length;
							headerLen = (dataBuf = StringUtil.concat(uploadBuffer, d)).length;
						}
						if(!this.effect.isRunning()) break;
						byte[] chunk;
						// readUploadChunk never returns null, so chunk always holds the dataBuf
						// prefix followed by up to free bytes of file data.
						if((chunk = readUploadChunk(dataBuf,input,free)) != null){
							total += chunk.length;
							// total includes the header bytes of the first chunk. The file is
							// finished once total reaches the photo length or the file size, and
							// only then is the closing boundary appended.
							if(photo && (buf != null & total < buf.length) || file != null && total < file.size()){
								last = false;
							}else{
								last = true;
								chunk = StringUtil.concat(chunk, uploadBuffer);
							}
						}
						// Sequence numbers start at 0 for each file and rise by one per POST.
						int seq = chunkNo++;
						StringBuffer spec = new StringBuffer(40);
						spec.append(sessionUrl).append('?');
						spec.append("sn=").append(sessionSn).append('&');
						spec.append("session=").append(session).append('&');
						spec.append("boundary=").append("-----Ajzlizbchdz").append('&');
						spec.append("seq=").append(seq).append('&');
						if(last){
							spec.append("end=1");
						}else{
							spec.append("end=0");
						}
						String query = spec.toString();
						if(!this.effect.isRunning()) break;
						// up to three attempts per chunk
						if(!postChunk(query,chunk) && this.effect.isRunning()
								&& !postChunk(query,chunk) && this.effect.isRunning()
								&& !postChunk(query,chunk) && this.effect.isRunning()){
							break;
						}
						if(!this.effect.isRunning()) break;
						//上次跨度大于500ms才会更新进度
						int c = uploadParts.size();
						// nowTime starts at 0, so the first chunk always updates the status. After
						// that the text changes at most every 500 ms, for example "[2/3] 40K /
						// 100K" when three parts are queued.
						if(System.currentTimeMillis() - nowTime > 500L){//处理UI的刷新
							sb.setLength(0);//清空StringBuffer
							if(c > 1){
								sb.append('[').append(i+1).append('/').append(c).append("] ");
							}
							sb.append(StringUtil.formatSize((long)total)).append(" / ")
								.append(StringUtil.formatSize(photo?buf.length:file.size()));
							String text = sb.toString();
							this.effect.setStatus(text);
							display.invalidate(112);
							display.repaintNow();
							nowTime = System.currentTimeMillis();
						}
						
						if(chunk != null){
							long end = System.currentTimeMillis();
							// end - start can be 0 ms for a fast chunk; it counts as 1 ms.
							long velocity = chunk.length / Math.max(end - start, 1L);
							// recordSpeed returns the sum over all running uploads. When stat 106
							// already holds a positive value the two are averaged, so a sum of 51
							// and a stored 61 give 56.
							long value = CardContext.getStat(106) > 0L
								? (recordSpeed(localSeq, velocity) + CardContext.getStat(106)) / 2L
								: recordSpeed(localSeq, velocity);
							CardContext.addStat(CardContext.statUploadSpeed, value, false);
						}
					} catch (OutOfMemoryError e) {
						// After an out-of-memory error the while loop goes on to its next pass,
						// whereas any other exception ends this file.
						AppContext.getInstance().showMessage("Out Of Memory");
					}catch(Exception e){
						break;
					}
					DeviceInfo.idle();
				}
			} finally {
				// Removing this file's entry stops its last speed from counting in the sum for
				// other uploads.
				removeSpeed(localSeq);
				StringUtil.close(input);
				StringUtil.close(memIS);
				StringUtil.close(file);
			}
		}
		uploadBuffer = null;
		DeviceInfo.idle();
	}
	
	/**
	 * Example: with keys "1" at 40 and "2" at 30, putting 25 under "1" returns 55.
	 */
	private static long recordSpeed(short aSeq, long aSpeed){
		speeds.put(String.valueOf(aSeq), new Long(aSpeed));
		Enumeration row = speeds.elements();
		long total = 0L;
		while(row.hasMoreElements()){
			total += ((Long)row.nextElement()).longValue();
		}
		return total;
	}
	
	private static void removeSpeed(short aSeq){
		speeds.remove(String.valueOf(aSeq));
	}
	
	/**
	 * Sends one chunk and returns true only when the reply header upload_rst equals "0". A reply
	 * with a WML content type causes one more send of the same body. Exceptions are swallowed,
	 * which leaves the result false. The connection and stream are closed after each attempt.
	 */
	private final boolean postChunk(String url, byte[] contentBuffer){
		boolean accept = false;
		HttpConnection conn = null;
		OutputStream opts = null;
		boolean validate = true;
		boolean wml_resp = false;
		while(validate && !accept){
			try{
				validate = false;
				conn = CardContext.openConnection("http://", sessionBoundary, url);
				if(conn == null) return accept;
				conn.setRequestMethod("POST");
				HttpSetup.apply(conn);
				opts = conn.openOutputStream();
				opts.write(contentBuffer);
				// If the effect stops after the write, the method returns false before reading any
				// reply.
				if(!effect.isRunning()) return accept;
				opts.close();
				CardContext.addStat(CardContext.statUploadBytes, contentBuffer.length, true);
				
				String contentType = conn.getHeaderField("Content-Type");
				if(contentType != null){
					contentType = contentType.toLowerCase();
					// wml_resp limits the resend to one, so a second WML reply ends the loop.
					if(!wml_resp && contentType.indexOf("text/vnd.wap.wml")>= 0){
						validate = true;
						wml_resp = true;
					}
				}
				
				accept = "0".equals(conn.getHeaderField("upload_rst"));
			}catch(Throwable e){
			}finally{
				StringUtil.close(conn);
				conn = null;
				StringUtil.close(opts);
				opts = null;
			}
		}
		return accept;
	}
	
	/**
	 * Builds CRLF, the fixed boundary marker and CRLF again: 20 bytes, used both before the
	 * filename record and after the last file bytes.
	 */
	private static byte[] buildUploadHeader(){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write('\r');
		bos.write('\n');
		try{
			bos.write("-----Ajzlizbchdz".getBytes());
		}catch(IOException e){
		}
		bos.write('\r');
		bos.write('\n');
		byte[] header = bos.toByteArray();
		StringUtil.close(bos);
		return header;
	}
	
	/**
	 * Copies buff, then reads from is until uploadBufLimit bytes have been read or the stream
	 * ends. Read errors are swallowed, and what was read so far is returned.
	 */
	private static byte[] readUploadChunk(byte[] buff, InputStream is,int uploadBufLimit) throws IOException{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if(buff != null) bos.write(buff);
		byte[] b = new byte[1024];
		int total = 0;
		int len = 0;
		// The read array shrinks so total never passes the limit. With a limit of 2500 it reads
		// 1024, 1024 and then 452. The array then becomes zero-length, so the extra read the loop
		// test makes consumes nothing.
		if(1024 > uploadBufLimit) b = new byte[uploadBufLimit];
		try{
			while(-1 != (len = is.read(b)) && total < uploadBufLimit){
				total += len;
				bos.write(b,0,len);
				if(total+b.length > uploadBufLimit)
					b = new byte[uploadBufLimit - total];
			}
		}catch(Exception e){
		}
		return bos.toByteArray();
	}

	/**
	 * Builds the menu-driven list screen. Each of the four context menus lists the command numbers
	 * that handle dispatches on. The stored list is then loaded into tasks, and this screen
	 * becomes instance.
	 */
	public DownloadPage(AppContext mainCanvas,byte id) {
		super(mainCanvas,null);
		menuCommand = new Command2(Strings.get(323), (short) -1);
		backCommand = new Command2(Strings.get(432), (short) 24);
		buildMenu();
		menus = new Menu[4];
		// showContextMenu picks by task: menus[0] for unfinished local tasks, menus[1] for
		// finished ones (status 2), menus[2] for kind 2 and menus[3] for remote items.
		menus[0] = new Menu(-115);
		menus[1] = new Menu(-115);
		menus[2] = new Menu(-115);
		menus[3] = new Menu(-115);

		menus[0].addTextItem(Strings.get(640), 10);
		menus[0].addTextItem(Strings.get(641), 11);
		menus[0].addTextItem(Strings.get(669), 19);
		menus[0].addTextItem(Strings.get(648), 1);
		menus[0].addTextItem(Strings.get(643), 13);

		menus[1].addTextItem(Strings.get(666), 34);
		menus[1].addTextItem(Strings.get(591), 3);
		menus[1].addTextItem(Strings.get(648), 1);
		menus[1].addTextItem(Strings.get(643), 13);

		menus[2].addTextItem(Strings.get(586), 65);
		menus[2].addTextItem(Strings.get(591), 3);
		menus[2].addTextItem(Strings.get(592), 68);
		menus[2].addTextItem(Strings.get(643), 13);
		
		menus[3].addTextItem(Strings.get(302), 106);
		menus[3].addTextItem(Strings.get(608), 4);
		menus[3].addTextItem(Strings.get(691), 5);
		menus[3].addTextItem(Strings.get(687), 6);
		menus[3].addTextItem(Strings.get(689), -99);
		menus[3].addTextItem(Strings.get(643), 13);

		leftCommand = menuCommand;
		rightCommand = backCommand;
		
		loadTasks(tasks);
		
		instance = this;
	}

	/**
	 * Used only by the static initializer; it sets up no commands or menus.
	 */
	public DownloadPage(AppContext mainCanvas) {
		super(mainCanvas,null);
	}
	
	/**
	 * Reads the layout that saveTasks writes, in this order: a count byte, fileCount as a short,
	 * the records, a section of post data and then one kind byte per record. An exception returns
	 * at once and can leave tasks partly filled.
	 */
	private static void loadTasks(Vector tasks) {
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;
		try {
			byte[] b = Config.loadTaskData();
			if (b != null) {	
				bis = new ByteArrayInputStream(b);
				dis = new DataInputStream(bis);	
				tasks.removeAllElements();
				byte dataLen = dis.readByte();
				// A pending restore that finds zero records is counted as a lost list and the
				// pending flag is cleared; otherwise the load is counted as loaded.
				if (Config.pendingRestore > 0 && dataLen <= 0) {
					CardContext.addStat(CardContext.statListLost, 1L, true);
					Config.pendingRestore = 0;
				}
				else {
					CardContext.addStat(CardContext.statListLoaded, 1L, true);
				}

				fileCount = dis.readShort();

				for (int i = 0;i < dataLen;i++) {
					Track track = new Track((byte) 0);
					track.url = dis.readUTF();
					track.referer = dis.readUTF();
					track.extra = dis.readUTF();
					track.fileName = dis.readUTF();
					track.id = dis.readShort();
					track.options = dis.readByte();
					track.status = dis.readByte();
					track.saveName = dis.readUTF();
					track.savePath = dis.readUTF();
					track.downloaded = dis.readInt();
					track.totalSize = dis.readInt();
					tasks.addElement(track);
				}

				for (int i = 0;i < dataLen;i++) {
					Track track = (Track) tasks.elementAt(i);
					int len = dis.readInt();
					if (len > 0) {
						track.postData = null;
						track.postData = new byte[len];
						// Post data is present only when its length is positive, and then a
						// content type string follows it.
						dis.read(track.postData);
						track.contentType = dis.readUTF();
					}
				}
				
				for (int i = 0;i < tasks.size();i++) {
					Track track = (Track) tasks.elementAt(i);
					byte s = dis.readByte();
					// A stored kind of 1 leaves the kind set by the Track constructor in place.
					if (s != 1) track.kind = s;
				}
			}
			else {
				if (Config.pendingRestore > 0) {
					CardContext.addStat(CardContext.statListLost, 1L, true);
					Config.pendingRestore = 0;
				}
			}
		}
		catch (Exception e) {
			return;
		}
		finally {
			StringUtil.close((InputStream) dis);
			StringUtil.close(bis);
		}
	}

	/**
	 * Serializes every task except remote items, in the layout loadTasks reads.
	 * Config.saveTaskData gets the bytes together with reset. A null vector writes nothing, and
	 * any exception is swallowed.
	 */
	public static final void saveTasks(Vector tasks,boolean reset) {
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;
		try {
			if (tasks != null) {
				bos = new ByteArrayOutputStream();
				dos = new DataOutputStream(bos);

				int len = 0;
				for (int i = 0;i < tasks.size();i++) if (((Track) tasks.elementAt(i)).kind == 1) len++;

				// The count excludes remote items, which are counted as kind 1 in tasks. Every
				// record loop below skips kind 1 so the counts match. This count is a byte, so the
				// stored list is limited to 127 entries.
				dos.writeByte(tasks.size() - len);
				dos.writeShort(fileCount);

				for (int i = 0;i < tasks.size();i++) {
					Track track = (Track) tasks.elementAt(i);
					if (track.kind == 1) continue;
					dos.writeUTF(StringUtil.safe(track.url));
					dos.writeUTF(StringUtil.safe(track.referer));
					dos.writeUTF(StringUtil.safe(track.extra));
					dos.writeUTF(StringUtil.safe(track.fileName));
					dos.writeShort(track.id);//任务序列号
					dos.writeByte(track.options);
					// Running (0) and waiting (-1) tasks are stored as status 1, so after a reload
					// they come back paused instead of restarting on their own.
					dos.writeByte(track.status <= 0 ? 1 :(int)track.status);//任务的状态
					dos.writeUTF(StringUtil.safe(track.saveName));//保存文件名
					dos.writeUTF(StringUtil.safe(track.savePath));//保存路径
					dos.writeInt(track.downloaded);//已下载大小
					dos.writeInt(track.totalSize);//总文件大小
				}

				for (int i = 0;i < tasks.size();i++) {
					Track track = (Track) tasks.elementAt(i);
					if (track.kind == 1) continue;
					// Post bodies over 2048 bytes are stored as length 0 and are dropped. An empty
					// body also writes 0 with no content type, which matches the loader's len > 0
					// test.
					dos.writeInt((track.postData == null || track.postData.length > 2048) ? 0 : track.postData.length);
					if (track.postData != null && track.postData.length > 0 && track.postData.length <= 2048) {
						dos.write(track.postData);
						dos.writeUTF(StringUtil.safe(track.contentType));//content-type
					}
				}
				
				for (int i = 0;i < tasks.size();i++) {
					Track track = (Track) tasks.elementAt(i);
					if (track.kind == 1) continue;
					dos.writeByte(track.kind);
				}
				Config.saveTaskData(bos.toByteArray(), reset);
			}
		}
		catch (Exception e) {
			return;
		}
		finally {
			StringUtil.close(dos);
			StringUtil.close(bos);
		}
	}

	public final void initPage(WebPage page){ 
		buildPage(page, 1);
	}

	/**
	 * Key events go to whichever menu is open, checked in the order: own menu, canvas popup menu,
	 * choice list. With none open, only the soft keys are refreshed and false is returned.
	 */
	public final boolean handleKey(int type,int args){
		boolean handled = false;
		if(menu != null && menu.open){
			handled = menu.handleKey(type, args);
		}else if(display.popupMenu != null && display.popupMenu.open){
			handled = display.popupMenu.handleKey(type, args);
		}else if(display.choiceList != null && display.choiceList.open){
			// a row's menu (showContextMenu) is the canvas's choice list
			handled = display.choiceList.handleKey(type, args);
		}else{
			updateSoftKeys();
		}
		return handled;
	}

	/**
	 * Command 8 acts only on event 2 and only when it is AppContext.pressedCommand, while -2035
	 * enters the same block without those checks. When the block does not handle the press,
	 * control falls through to default and the view gets the command.
	 */
	public final void handleKey(int cmd, int event, int[] args){
		switch(cmd){
			case -2035:
			case 8: {
				if(8 == cmd){
					if(event != 2) break;
					if(cmd != AppContext.pressedCommand) return;
				}
				boolean handled = false;
				// Only a command 8 press on a remote media item plays it. Otherwise the row type
				// decides: 55 is a task row, 56 a category row and 60 an extension button.
				if(8 == cmd && isPlayableSelected()){
					play();
					handled = true;
				}else{
					WebPage curPage = hostPage;
					byte[] data = selectedData();
					if(data != null){
						switch(data[0]){
							case 55:
								showContextMenu();
								handled = true;
								break;
							case 56:
								toggleMode(((byte[])entryOf(selectedData()))[0]);
								handled = true;
								break;
							case 60: {
								Object entry = entryOf(data);
								// The button press is passed on but not marked handled, so the
								// view still receives the command.
								AppContext.getInstance().getExtensions().onButton(curPage, data, entry);
								break;
							}
							default:
								break;
						}
					}
				}
				if(handled) return;
			}
			default:
				display.getView().handleCommand(cmd, event, args);
				updateSoftKeys();
				break;
			case -2003:
				showContextMenu();
				return;
			case -8:
				// Without a selected task, -8 only refreshes the layout; with one, it runs delete
				// command 13.
				if(!hasSelection()){
					display.refreshLayout();
					AppContext.getInstance().invalidate(2359418);
					display.repaintNow();
					return;
				}
				handle((byte)13, null);
				return;
			case -7:
				if(event == 2){
					onCommand(display.getSoftCommand(3));
					return;
				}
				break;
			case -6:
				if(event == 2){
					onCommand(display.getSoftCommand(1));
					return;
				}
				break;
		}
	}

	/**
	 * True for a remote item whose file name ends in .mp3, .3gp or .mp4. The null check on task
	 * runs before the name is read.
	 */
	public final boolean isPlayableSelected(){
		Track task = selectedTask();
		String[] properties = describe(task);
		if(task != null && task.kind == 1 && isMediaFile(properties[3])){
			return true;
		}
		return false;
	}

	//左软键或者5键菜单
	public final void updateSoftKeys(){
		// The middle soft key gets the play label only for a task row while category 4 is open and
		// the row's name is a media file.
		byte[] data = selectedData();
		if(data != null && data[0] == 55 && mode == 4){
			if(isMediaFile(describe(selectedTask())[3])){
				Command2 cmd = new Command2(Strings.get(302), (short) -1);
				display.setThreeCommands(display.getSoftCommand(1), cmd, display.getSoftCommand(3));
				display.invalidate(8);
			}else{
				display.setThreeCommands(display.getSoftCommand(1), null, display.getSoftCommand(3));
			}
		}else{
			display.setThreeCommands(display.getSoftCommand(1), null, display.getSoftCommand(3));
		}
		display.repaintNow();
	}

	private byte[] selectedData(){
		// The list's own page: event 7's, or the start page dock's (hostPage is null while it is built).
		WebPage curPage = hostPage;
		if(curPage == null) return null;
		return curPage.getClickedData();
	}

	/**
	 * Reads the resource index stored in the clicked row. It gives the int[]{task id} of a task
	 * row or the byte[]{tag} of a category row, as buildPage added them.
	 */
	private Object entryOf(byte[] data){
		WebPage curPage = hostPage;
		int index = LayoutNode.readAttrValue(data, ItemMenu.CONTROL_ATTRS, 0);
		return curPage.resources.elementAt(index);
	}

	//右键菜单
	public final void showContextMenu(){
		// Remote rows get a menu only after the list has synced (flags bit 1); every other task
		// gets one of menus[0..2].
		Track task = selectedTask();
		if(task != null){
			instance = this;
			WebPage page = display.getView().getPage();
			if (task.kind == 1) {
				if (StringUtil.hasFlag(flags, 1)) {
					display.showMenu(menus[3], page);
				}
			}
			else {
				// Kind 2 selects menu 2, a finished task selects menu 1 and anything else selects
				// menu 0.
				display.showMenu(menus[task.kind == 2 ? 2 : task.status == 2 ? 1 : 0], page);
			}
			refresh();
		}
	}

	public static boolean isMediaFile(String s){
		return (StringUtil.endsWithIgnoreCase(s, ".mp3") || StringUtil.endsWithIgnoreCase(s, ".3gp") || StringUtil.endsWithIgnoreCase(s, ".mp4"));
	}

	/**
	 * Counts finished local tasks, kind 0 with status 2, and also stores the count in uploadCount
	 * for paintItem.
	 */
	private static short countPending(){
		uploadCount = 0;
		for(int i=0;i<tasks.size();i++){
			Track task = (Track)tasks.elementAt(i);
			if(task.status == 2 && task.kind == 0)
				uploadCount++;
		}
		return uploadCount;
	}

	/**
	 * Fills _page with four category rows, with the task rows of the category equal to _mode after
	 * its row. It then adds optional extension sections and sets the title, url and focus. Any
	 * exception is swallowed and leaves the page as far as it was built.
	 */
	private final void buildPage(WebPage _page, int _mode) {
		try {
			countPending();
			finishedCount = 0;
			for(int i=0;i<tasks.size();i++){
				Track task = (Track)tasks.elementAt(i);
				if(task.kind == 2)
					finishedCount++;
			}
			short count = finishedCount;
			// mode and shownMode are set here, so whichever list was built last decides what
			// toggleMode treats as open.
			mode = (byte)_mode;
			shownMode = mode;

			_page.clearOption(11);
			_page.clearOption(9);
			_page.clearOption(15);
			_page.clearOption(25);
			_page.docFlags |= 8;
			_page.setFocusMode(2);
			_page.startLoad();
			LayoutNode[] pLayout = new LayoutNode[]{ _page.currentNode };
			int[] pIndex = new int[]{-1};//记录选中行
			Style style;
			int screenWidth = AppContext.getInstance().getWidth();
			int itemHeight = ItemMenu.getRowHeight(24);

			// Display order is 1, 2, 4, 3. The tag value, not the position, picks each row's
			// label, icon and count in paintItem.
			byte[] arrTag = new byte[]{1, 2, 4, 3};
			for (int i1 = 0; i1 < arrTag.length; i1++) {
				style = new Style();
				style.set(60, 115, (byte) 16);
				_page.addStyle(style);

				ItemMenu.addCustomElement(_page, 56, screenWidth, itemHeight, new byte[]{arrTag[i1]});
				// Without a saved focusRow, focus goes to the open category's row. While all are
				// collapsed (mode 0) it goes to the row of lastMode. childCount - 1 is the row
				// just added.
				if (focusRow == -1 && (_mode == arrTag[i1] || _mode == 0 && lastMode == arrTag[i1]) && pIndex[0] == -1) {
					pIndex[0] = _page.currentNode.childCount - 1;
				}

				if (_mode == arrTag[i1]) {
					byte tag = arrTag[i1];
					_page.encoding = AppContext.defaultStyle;
					if (tasks != null) {
						// An unsynced remote category shows the service link text in place of
						// items.
						if (tag == 4 && !StringUtil.hasFlag(flags, 1)) {
							if (StringUtil.notEmpty(serviceLink)) {
								style = new Style();
								style.set(0, Config.colors[403], (byte) 17);
								_page.addStyle(style);
								_page.popNodeAgain();
								_page.appendText(StringUtil.join(Strings.get(692), " "));
								_page.addLink(new StringBuffer().append("ext:wo:").append(serviceLink).toString(), null);
								_page.appendText(StringUtil.join(Strings.get(693), "/", Strings.get(694)));
								_page.closeNodeRange();
								_page.appendText(StringUtil.join(" ", Strings.get(696)));
								_page.pushBd();
							}
						} else {
							int taskCount = tasks.size();
							int screenWidth2 = AppContext.getInstance().getWidth();
							int selected = 0;
							for (int j = 0; j < taskCount; j++) {
								Track task = (Track) tasks.elementAt(j);
								if (task != null) {
									// Filter per category: tag 1 is local tasks not finished, 2 is
									// local finished, 4 is remote items and 3 is kind 2 files.
									// Kind 3 tasks are never listed.
									if ((task.kind == 0 && ((tag == 1 && task.status != 2) || (tag == 2 && task.status == 2)))
										|| (task.kind == 1 && tag == 4)
										|| (task.kind == 2 && tag == 3)) {
										// Finished rows are 1.5 font heights plus 4 tall, and
										// others are two font heights plus 12. With a 16-pixel
										// font that is 28 versus 44.
										int itemHeight2 = task.status == 2 ? (StringUtil.fontHeight(AppContext.defaultStyle)*3+8)/2 : (StringUtil.fontHeight(AppContext.defaultStyle)<<1)+12;
										style = new Style();
										style.set(60, 115, (byte) 16);
										style.set(32, 1000, (byte) 9);
										style.set(36, 29, (byte) 16);
										style.set(28, Config.colors[215], (byte) 17);
										_page.addStyle(style);
										ItemMenu.addCustomElement(_page, 55, screenWidth2, itemHeight2, new int[]{task.id});
										selected++;
									}
									// This restores focus to the child index the user was on
									// before a delete or refresh, once that index has been
									// rebuilt.
									if (focusRow != -1 && focusRow == _page.currentNode.childCount - 1) {
										pIndex[0] = focusRow;
										focusRow = -1;
									}
								}
							}

							// If the saved index lies past the rebuilt rows, for example after
							// deleting the last one, focus moves to the last row added.
							if (focusRow != -1 && pIndex[0] == -1 && selected > 0) {
								pIndex[0] = _page.currentNode.childCount - 1;
							}

							if (tag == 4 && StringUtil.notEmpty(sessionT) && StringUtil.notEmpty(sessionS)) {
								_page.beginRight();
								_page.addLink(new StringBuffer().append("ext:wo:").append(sessionT).toString(), null);
								_page.appendText(sessionS);
								_page.closeNodeRange();
							}
						}
					}
				}
			}

			// An unset, out-of-range or non-selectable index falls back to the first row.
			if (pIndex[0] == -1 || pIndex[0] >= _page.currentNode.childCount || !WebPage.isSelectable(WebPage.sizeOfNode(_page.currentNode, pIndex[0])[0])) {
				pIndex[0] = 0;//选中行
			}
			focusRow = -1;
			if (display.getPreferences().get("nlp_dlpage") != null) {
				style = new Style();
				style.set(60, 115, (byte) 16);
				_page.addStyle(style);
				SiteConfig.addLink(_page, "ext:lp:92", null, Strings.get(472), 1);
				SiteConfig settings = display.getExtensions();
				display.getView();
				settings.appendSection(_page, "nlp_dlpage", display);
				_page.pushBd();
			}
			
			SiteConfig settings = display.getExtensions();
			display.getView();
			settings.appendSection(_page, "lp_download", display);

			_page.stopLoad();
			//下载列表
			_page.setTitle(Strings.get(639));
			_page.setUrl("ext:lp:lp_dw_manager");
			_page.nodeStore.focusElement(pLayout[0], pIndex[0], 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Draws one custom element from its coords (x, y, width, height): type 55 is a task row, 56 a
	 * category row, and 60 goes to the extensions. Exceptions end the paint of that element, and
	 * the finally block restores painter state.
	 */
	public static final void paintItem(Painter painter,WebPage curPage,byte[] data,int[] coord,Object entry){
		switch(data[0]){
			case 55: {
				painter.save();
				try {
					int startX = coord[0];
					int startY = coord[1];
					int itemWidth = coord[2];
					int itemHeight = coord[3] - 1;
					int textY = startY + 6;
					int innerHeight = itemHeight - 12;
					int halfHeight = innerHeight >> 1;
					
					Track task = findTask(((int[]) entry)[0]);
					if (task != null) {
						int[] ao = Config.colors;
						String[] text = describe(task);
						long flag = 0L;
						int bgcolor = ao[217];
						int taskbg = ao[213];
	
						switch (task.kind) {
							case 0:
								if (task.status != 2 && task.totalSize > 0) {
									// Both sizes are divided by 4 before the long multiply.
									// Example: width 240, 500000 of 1000000 bytes gives 125000 of
									// 250000, so the bar is 120 wide. all becomes 1 when totalSize
									// is 1 to 3.
									int done = task.downloaded >> 2;
									int all = task.totalSize >> 2;
									if (all == 0) {
										all = 1;
									}
									flag = (long) itemWidth * done / all;
								}
								break;
							case 1:
								if (task.status != 4) {
									// Remote progress is a percentage. For example, 50 on a width
									// of 240 fills 120 pixels.
									flag = task.progress * itemWidth / 100;
								}
								break;
							default:
								break;
						}
	
						if (flag > 0L) {
							painter.setColor(bgcolor);
							painter.fillRect(startX, startY, (int)flag, itemHeight);
						}
	
						painter.setColor(taskbg);
						painter.fillRect(startX+(int)flag,startY,itemWidth-(int)flag,itemHeight);
	
						//显示任务状态图标
						int statusIconIndex = task.status + 1;
						// Local tasks use icon status + 1, so waiting (-1) maps to icon 0. Remote
						// items use 65 or 66 by their mode, and kind 2 uses 28.
						if (task.kind == 1) {
							statusIconIndex = task.getMode() == 0 ? 65 : 66;
						}
						if (task.kind == 2) {
							statusIconIndex = 28;
						}
	
						Image icon = Strings.icon(statusIconIndex);
						if (icon != null) {
							int w = icon.getWidth() + 2;
							int h = icon.getHeight() > itemHeight ?
								startY : startY + ((itemHeight - icon.getHeight()) >> 1);
							painter.drawImage(icon, AppContext.imageTransform(), startX + 2, h, 20);
							startX += w;
							itemWidth -= w;
						}
	
						int sizeTextWidth = 0;
						if (text != null) {
							// The status text is shortened to the screen width less 100, and its
							// width plus 12 is kept free on the right so the name does not run
							// under it.
							text[0] = StringUtil.ellipsize(text[0], AppContext.getInstance().getWidth() - 100, StringUtil.fontOf(painter.getGraphics()), "");
							sizeTextWidth = StringUtil.stringWidth(StringUtil.fontOf(painter.getGraphics()), text[0]);
						}
						sizeTextWidth += 12;
										
						int titleClr = ao[219];
						if (task.kind == 1) {
							switch (task.status) {
								case 4:
									titleClr = ao[399];
									break;
								case 6:
								case 8:
									titleClr = ao[398];
									break;
								case 7:
								case 10:
									titleClr = ao[401];
									break;
								case 11:
								case 13:
									titleClr = ao[400];
									break;
								default:
									break;
							}
						}
	
						painter.setColor(titleClr);
						painter.setFont(AppContext.defaultStyle);
						// Finished rows use the whole inner height for text; others use the top
						// half and leave the bottom line for size and time.
						painter.drawString(text[0], startX, textY, itemWidth - 12, task.status == 2 ? innerHeight : halfHeight, 3, 2);
	
						painter.setColor(ao[219]);
						if (text[3] != null) {
							String name = text[3];
							int textW = itemWidth - sizeTextWidth - 4;
							String hint = "";
							// Names longer than five characters pass "..." plus their last five
							// characters as a hint. "movie.mp4" gives "...e.mp4".
							if (name.length() > 5) {
								hint = StringUtil.join("...", name.substring(name.length() - 5));
							}
							painter.drawString(name, startX + 4, textY, textW, task.status == 2 ? innerHeight : halfHeight, 1, 2, hint, true, 0);
						}
	
						if (task.status != 2) {
							//剩余时间/下载大小
							painter.drawString(text[1], startX + 4, startY, itemWidth - 4, itemHeight, 1, 3);
	
							if (StringUtil.notEmpty(text[2])) {
								StringUtil.stringWidth(StringUtil.fontOf(painter.getGraphics()), text[2]);
								painter.drawString(text[2], startX, startY, itemWidth - 12, itemHeight, 3, 3);
	
								// A completed remote media item gets a filled triangle just after
								// its size text.
								if (task.kind == 1 && task.status == 4 && isMediaFile(text[3])) {
									int iconWidth = StringUtil.fontHeight(AppContext.defaultStyle) + 2;
									int x2 = StringUtil.stringWidth(StringUtil.fontOf(painter.getGraphics()), text[1]);
									painter.setColor(ao[399]);
									painter.fillTriangle(startX + 4 + x2 + 2, textY + iconWidth, iconWidth, iconWidth);
								}
							}
						}
					}
				} catch(Exception e) {
					return;
				} finally {
					painter.restore();
				}
				return;
			}
			case 56: {//分类列表
				try {
					int startX = coord[0];
					int startY = coord[1];
					int itemWidth = coord[2];
					int itemHeight = coord[3];
					painter.pushClip();
					painter.clip(startX-painter.offsetX, startY - 2, AppContext.getInstance().getWidth(), itemHeight + 2);
					
					// The entry is the byte[]{tag} from buildPage. Tag - 1 indexes the icon, label
					// and count tables.
					byte tag = ((byte[])entry)[0];
					
					int[] ao = Config.colors;
					painter.setFont(AppContext.defaultStyle);
					painter.setColor(ao[197]);
					painter.drawLine(startX, startY, startX+itemWidth - 1, startY);
					painter.fillGradient(ao, startX, startY + 1, itemWidth, itemHeight - 3, 198, 4);
					painter.setColor(ao[202]);
					painter.drawLine(startX, startY + itemHeight - 2, startX + itemWidth - 1, startY + itemHeight - 2);
					painter.setColor(ao[203]);
					painter.drawLine(startX,startY + itemHeight - 1,startX+itemWidth-1,startY+itemHeight-1);
	
					int hintClr = Config.colors[397];
					if(curPage.isSelected(entry)) {
						ItemMenu.paintHighlight(painter, 0-painter.offsetX, startY - 4, AppContext.getInstance().getWidth(), itemHeight + 4);
						hintClr = Config.colors[326];
					}
	
					painter.setColor(Config.colors[267]);
					painter.fillDot(startX+4, startY+(itemHeight - 2>>1), 2, 2);
	
					Image icon = Strings.icon((new int[]{5, 6, 26, 64})[tag - 1]);
					int iconX = startX + 10;
					if (icon != null) {
						int y = icon.getHeight() > itemHeight ? startY : startY + (itemHeight - icon.getHeight() >> 1);
						painter.drawImage(icon, AppContext.imageTransform(), iconX, y, 20);
					}
	
					String str = Strings.get((new int[]{657, 658, 435, 669})[tag - 1]);
					// size counts tasks of kinds other than 1, 2 and 3. Example: six local tasks
					// with two finished, three remote and one saved give counts 4, 2, 1 and the
					// remote list size. The last two depend on the most recent buildPage.
					int remoteCount = downloadedItems == null ? 0 : downloadedItems.size();
					int[] counts = new int[4];
					int size = tasks.size();
					for(int i=0;i<tasks.size();i++){
						switch(((Track)tasks.elementAt(i)).kind){
							case 1:
							case 2:
							case 3:
								size--;
								break;
							default:
								break;
						}
					}
					counts[0] = size - uploadCount;
					counts[1] = uploadCount;
					counts[2] = finishedCount;
					counts[3] = remoteCount;
					
					String strCount = new StringBuffer().append(str)
						.append("[").append(counts[tag-1]).append("]").toString();
	
					int startStrX = iconX + (icon == null ? 0 : icon.getWidth()) + 4;
					painter.setColor(ao[196]);
					painter.drawString(strCount, startStrX, startY, itemWidth - (startStrX - startX), itemHeight, 1, 2);
	
					Image small;
					// The open remote row shows icon 67 while a request is in progress (bit 2).
					// Otherwise rows show 34 when open and 36 when closed, and a failure hint
					// appears when bit 4 is set.
					if (mode == 4 && tag == 4 && StringUtil.hasFlag(flags, 4)) {
						small = Config.image(67);
					}
					else {
						small = Config.image(mode != tag ? 36 : 34);
						if (mode == 4 && tag == 4 && StringUtil.hasFlag(flags, 16)) {
							String hint = new StringBuffer().append(Strings.get(695)).append("...").toString();
							int x = startStrX + StringUtil.stringWidth(AppContext.defaultStyle, strCount) + 10;
							painter.setColor(hintClr);
							painter.drawString(hint, x, startY, itemWidth - (x - startX) - (small.getWidth() + 20), itemHeight, 3, 2);
						}
					}
	
					int nextX = startX + itemWidth - 4;
					int tempHeight = startY + ( itemHeight >> 1 );
					if (small != null)
						painter.drawImage(small, nextX, tempHeight, 10);
				} catch(Exception e){
					return;
				} finally {
					painter.popClip();
				}
				return;
			}
			case 60:
				AppContext.getInstance().getExtensions().paintButton(painter, curPage, data, coord, entry);
				break;
			default:
				break;
		}
	}

	/**
	 * Returns four texts for a row: [0] status, [1] size, [2] time and [3] name. A null task
	 * yields four nulls.
	 */
	private final static String[] describe(Track t) {
		String[] strArrs = new String[4];

		if (t != null) {
			String status;
			if(t.kind == 0){
				switch (t.status) {
					case -1:
						status = Strings.get(644);
						break;
					case 0:
						// speed is measured by transfer in bytes per millisecond, which is close
						// to kilobytes per second.
						status = new StringBuffer().append(t.speed).append("K/S").toString();
						break;
					case 1:
						status = Strings.get(645);
						break;
					case 2:
						status = StringUtil.formatSize((long) t.totalSize);
						break;
					default:
						status = Strings.get(646);
						break;
				}
			}else if(t.kind == 1){
				switch (t.status){
					case 4:
						status = Strings.get(670);
						break;
					case 5:
						status = new StringBuffer().append(Strings.get(671)).append("...").toString();
						break;
					case 6:
						status = new StringBuffer().append(Strings.get(672)).append("...").toString();
						break;
					case 7: {
						// Byte 3 of the attachment's second array is set by parseResponse from
						// child 2 of the item.
						byte b = ((byte[])((Object[])t.attachment)[1])[3];
						status = b == 2 ? Strings.get(699)
							: StringUtil.join(Strings.get(673), "(", String.valueOf(b), ")");
						break;
					}
					case 8:
						status = new StringBuffer().append(Strings.get(698)).append("...").toString();
						break;
					case 9:
						status = new StringBuffer().append(Strings.get(674)).append("...").toString();
						break;
					case 11:
						status = new StringBuffer().append(Strings.get(676)).append("...").toString();
						break;
					case 12:
						status = new StringBuffer().append(Strings.get(677)).append("...").toString();
						break;
					case 13:
						status = new StringBuffer().append(Strings.get(678)).append("...").toString();
						break;
					default:
						status = Strings.get(675);
						break;
				}
			}else{
				status = "";
			}
			
			strArrs[0] = status;

			if(t.kind == 0){
				if(t.status != 2){
					status = new StringBuffer().append(StringUtil.formatSize((long) t.downloaded))
							.append(t.totalSize > 0 ? "/" : "")
							.append(t.totalSize > 0 ? StringUtil.formatSize((long) t.totalSize) : "").append(' ').toString();
				}else{
					status = "";
				}
			}else if(t.kind == 1){
				// The size shown is the larger of the local and remote sizes; a value of 0 or
				// below shows the unknown text.
				long tmp = Math.max(t.totalSize, t.remoteSize);
				String size = tmp <= 0L ? Strings.get(697) : StringUtil.formatSize(tmp);
				status = new StringBuffer().append(size).append(" ").toString();
			}else{
				status = "";
			}
			
			strArrs[1] = status;

			int remaining = t.remaining;

			if(t.kind == 0){
				// Time is shown only on screens at least 240 pixels wide, for running tasks of
				// known size. remaining is in seconds, so 3725 gives "1h2min".
				if (t.status == 0 && AppContext.getInstance().getWidth() >= 240 && t.totalSize > 0) {
					StringBuffer sb = new StringBuffer();
					int hour = remaining / 3600;
					int minute = remaining / 60 % 60;
					int second = remaining % 3600 % 60;
					if (hour > 0) {
						sb.append(hour);
						sb.append("h");
						sb.append(minute);
						sb.append("min");
					}
					else if (minute > 0) {
						sb.append(minute);
						sb.append("min");
						sb.append(second);
						sb.append("s");
					}
					else if (second >= 0) {
						sb.append(second);
						sb.append("s");
					}
					status = sb.toString();
				}
				else {
					status = "";
				}
			}else if(t.kind == 1){
				if(t.status == 6){
					if(remaining == 0){
						status = StringUtil.join(Strings.get(697)," : ", Strings.get(697)," ");
					}else{
						// Checks the fields of splitTime's result from slot 0 onward and builds
						// the label from the first one that is in range.
						int[] times = StringUtil.splitTime((long) remaining);
						if(times[0] == -1){
							status = StringUtil.join(Strings.get(680), " 99 ", Strings.get(683));
						}else if(times[0] > 99){
							status = StringUtil.join(Strings.get(680), " ", String.valueOf(times[0]), " ", Strings.get(683));
						}else if(times[1] > 0 && times[1] <= 59){
							status = StringUtil.join(Strings.get(681), " ", String.valueOf(times[1]), " ", Strings.get(683));
						}else if(times[2] > 0 && times[2] <= 59){
							status = StringUtil.join(Strings.get(681), " ", String.valueOf(times[2]), " ", Strings.get(684));
						}else if(times[3] >= 0 && times[3] <= 59){
							status = StringUtil.join(Strings.get(681), " ", String.valueOf(times[3]), " ", Strings.get(685));
						}else{
							status = "";
						}
					}
				}else if(t.status == 4){
					if(t.getMode() == 0){
						status = new StringBuffer().append(Strings.get(679)).append(" ").toString();
					}else if(t.getMode() == 1){
						// Values are rounded up into the larger unit. For example, times of {2, 5,
						// ...} give 2 + (5 + 23) / 24 = 3.
						int[] times = StringUtil.splitTime((long) ((int[])((Object[])t.attachment)[0])[0]);
						status = times[0] > 0
							? StringUtil.join(Strings.get(686), " ", String.valueOf(times[0]+(times[1]+23)/24), " ", Strings.get(682))
							: times[1] > 0
							? StringUtil.join(Strings.get(686), " ", String.valueOf(times[1]+(times[2]+59)/60), " ", Strings.get(683))
							: StringUtil.join(Strings.get(697), " : ", Strings.get(697), " ");
					}else{
						status = "";
					}
				}else{
					status = "";
				}
			}else{
				status = "";
			}
			strArrs[2] = status;
			// Local and kind 2 tasks name the saved file, remote items their fileName, and any
			// other kind has no name.
			strArrs[3] = t.kind != 0 && t.kind != 2 ? (t.kind == 1 ? t.fileName : null) : t.saveName;
		}

		return strArrs;
	}

	private final static Track findTask(int id) {
		int size = tasks.size();
		for (int i = 0;i < size;i++) {
			Track task = (Track) tasks.elementAt(i);
			if (task.id == id) {
				return task;
			}
		}
		return null;
	}

	/**
	 * Choosing the open category collapses all of them (mode 0), and any other choice opens that
	 * category. With shownMode 2, toggleMode(2) gives 0 and toggleMode(1) gives 1.
	 */
	private void toggleMode(int i){
		lastMode = shownMode;
		mode = shownMode == i ? (byte) 0 : (byte) i;
		refreshAsync();
	}

	public final void onModeEvent(int i) {
		if (i == 2) {
			toggleMode(1);
		}
	}

	/**
	 * Called when a task's thread ends. A file marked for deletion by deleteTask while it ran is
	 * removed now, an unknown size is taken from the file, and the file is closed. The method then
	 * reports the result by kind. The finally block calls schedule so that waiting tasks can start
	 * in the freed slot.
	 */
	public final synchronized void onTaskFinished(Track task) {
		try{
			CardContext.finish(task);
			if(task != null && task.attachment != null && StringUtil.hasFlag(((CardContext)task.attachment).deleteFlag,1)){
				FileBrowser.deleteFile(new StringBuffer()
				.append(task.savePath).append(task.saveName).toString());
			}
			if(task.attachment!=null){
				task.attachment=null;
			}
			// A negative totalSize means the size was unknown; for a finished download the written
			// file's size is used.
			if (task != null && task.totalSize < 0 && task.status == 2 && task.file != null) {
				task.totalSize = (int)task.file.size();
			}
			if(task.file != null){
				task.file.close();
				task.file = null;
			}
			if(task.status != 2){
				if(task.kind == 3){
					DownloadPage.tasks.removeElement(task);
					String text = Strings.get(52);
					WebClient.appContext.showMessage(text);
				}
			}else if(task.status == 2){
				if(task.kind == 3){
					DownloadPage.tasks.removeElement(task);
					showUploadResult(task.buffer.toByteArray(), null);
				}else if(isUctTask(task)){
					openTask(task);
				}else{
					display.showAlert(Strings.get(622),false);
				}
			}
		}catch(Exception e){
		} finally {
			schedule((Track)null);
		}
		// Only finished tasks mark the app modified and rebuild the list.
		if(task.status == 2){
			AppContext.setModified(true);
			refreshAsync();
		}
		if(task.kind == 3){
			display.uploading = false;
		}
	}

	private final void refreshAsync(){
		// Each call starts a new TickThread with code 3 on this screen, so the caller does not
		// wait for the rebuild.
		new TickThread(3, this).start();
	}

	public final void reload() {
		Thread.yield();
		reload(mode);
	}

	private synchronized final void reload(int mode) {
		rebuild(mode,true);
	}

	/**
	 * Replaces the shown page with a newly built one. A docked list puts it in its tab entry, and
	 * any other list gives it to mainView. title is false when refreshRemote calls from syncLoop,
	 * so a rebuild there does not queue another list request.
	 */
	private synchronized final void rebuild(int mode,boolean title) {
		if(hostPage == null) return;
		// the start page dock's list (docFlags 4) takes the new page into its dock entry
		WebPage docked = hostPage.hasTabs() ? hostPage : null;
		WebPage page;
		page = WebPage.create();
		page.attachView(this);
		if(mode == 4 && title)
			requestList();
		// Leaving the remote category stops its polling timer.
		if(mode != 4)
			cancelTimer();
		buildPage(page, mode);
		if(docked != null){
			page.docFlags |= 4;
			display.addTab(docked.url, page);
			ItemMenu view = display.getView();
			if(view.getCurrentItem() == page) view.setFocus(view.focusIndex);
		}else
		display.mainView.setPage(page);
		display.getView().repaint();
	}

	public final void onCommand(Command2 cmd){
		if(cmd == null) return;
		if(cmd == menuCommand){
			// buildMenu reads the current selection, so the menu is rebuilt on every press.
			instance = this; // the menu's items go to DownloadPage.instance: the list whose menu it is
			buildMenu();
			display.showMenu(menu);
			return;
		}
		display.getView().onCommand(cmd);
	}

	private boolean hasSelection(){
		if(hostPage.nodeIndex != -1 && selectedTask() != null)
			return true;
		return false;
	}

	public final Track selectedTask() {
		WebPage page = hostPage;
		if (page != null && page.nodeIndex != -1) {
			byte[] data = selectedData();
			if (!isTaskSelected()) return null;
			return findTask(((int[]) entryOf(data))[0]);
		}
		return null;
	}

	/**
	 * Runs the numbered commands of the menus built in the constructor and buildMenu. Most
	 * commands act on the selected task and return when none is selected.
	 */
	public final void handle(byte command, Object data){
		switch(command){
			case -99: {
				WebPage page = WebPage.create();
				page.setTitle(Strings.get(690));
				page.startLoad();
				page.popNodeAgain();
				int width = page.viewWidth - 12 - 8 - 4;
				// The field is named fn, which is the key submitRename looks for in the page's
				// values.
				String key = "fn";
				String value = selectedTask().fileName;
				Style style = new Style();
				style.set(22, 5000, (byte) 9);
				style.set(24, 5000, (byte) 9);
				style.set(25, 6000, (byte) 9);
				page.addStyle(style);
				page.addInput(key, key, value, width, AppContext.defaultStyle);
				page.pushBd();
				page.stopLoad();
				display.openPage(page, new Command2(Strings.get(69),(short)-99),
					new Command2(Strings.get(107),(short)24), null);
				return;
			}
			case 1: {
				Track task = selectedTask();
				if(task == null) return;
				// A detail page with labelled url, referer, saved path, downloaded size and an
				// option flag, each with a copy link.
				if(task.kind == 0){
					Track item = selectedTask();
					if(item != null){
						WebPage curPage = WebPage.create();
						curPage.encoding = AppContext.defaultStyle;
						curPage.nodeFlags |= 2;
						curPage.setTitle(Strings.get(648));
						curPage.startLoad();
						curPage.popNodeAgain();

						Style style = new Style();
						style.set(0, 1602765, (byte) 17);
						curPage.addStyle(style);
						if(item.url != null && !StringUtil.isBlank(item.url)){
							curPage.beginLabel();
							curPage.appendText("URL:");
							curPage.pushBd();
							curPage.appendText(item.url);
							appendCpLink(curPage, item.url);
						}

						curPage.addStyle(style);
						if(item.referer != null && !StringUtil.isBlank(item.referer)){
							curPage.beginLabel();
							curPage.appendText("REF");
							curPage.pushBd();
							curPage.appendText(item.referer);
							appendCpLink(curPage, item.referer);
						}

						curPage.addStyle(style);
						curPage.beginLabel();
						curPage.appendText(StringUtil.join(Strings.get(649), ":"));
						curPage.pushBd();
						String text = StringUtil.join(item.savePath, item.saveName);
						curPage.appendText(text);
						appendCpLink(curPage, text);

						curPage.addStyle(style);
						curPage.beginLabel();
						curPage.appendText(StringUtil.join(Strings.get(650), ":"));
						curPage.pushBd();
						curPage.appendText(StringUtil.formatSize((long) item.downloaded));

						curPage.addStyle(style);
						curPage.beginLabel();
						curPage.appendText(StringUtil.join(Strings.get(652), ":"));
						curPage.pushBd();
						curPage.appendText(Strings.get(StringUtil.hasFlag(item.options, 1) ? 137 : 138));
						curPage.pushBd();
						
						curPage.stopLoad();
						display.showInfo(curPage);
					}
					return;
				}
				if(task.kind == 1){
					return;
				}
				break;
			}
			case 2:
				display.openPanel((byte) 44);
				return;
			case 3: {
				if(!hasSelection()) return;
				Track task = selectedTask();
				if(task != null && task.status == 2){
					String fileName = StringUtil.safe(task.saveName);
					int maxLen = DeviceInfo.getInstance().clampLength(2048);
					// The TextBox starts with the saved name. commandAction handles its open
					// command.
					TextBox tx = new TextBox(StringUtil.safe(task.savePath), fileName, maxLen, 0);
					tx.addCommand(openCommand);
					tx.addCommand(display.inputCommand);
					tx.addCommand(display.cancelCommand);
					tx.setCommandListener(this);
					display.display.setCurrent(tx);
				}
				return;
			}
			case 4: {
				Track task = selectedTask();
				display.navigate(AppContext.encodeDownloadParams("ext:add_dl/", new String[]{
					task.url, task.referer, task.extra, task.fileName, null, null}));
				return;
			}
			case 5:
				lastActionTime = System.currentTimeMillis();
				// Event 4 with status mark 13, and event 5 with mark 12 below, become enable and
				// disable requests in buildRequestNode.
				enqueue(null, (byte)4, (byte)13);
				return;
			case 6:
				lastActionTime = System.currentTimeMillis();
				enqueue(null, (byte)5, (byte)12);
				return;
			case 10: {
				if(!hasSelection()){
					return;
				}
				boolean restart;
				Track task = selectedTask();
				// A running or waiting task with a thread, without option bit 1, for which
				// display.confirm returns true, is parked through setPendingAction and nothing
				// more happens here. In every other case the network is prepared and the task is
				// stopped at once.
				if((task.status != 0 && task.status != -1)
					|| task.attachment == null
					|| StringUtil.hasFlag(task.options, 1)
					|| !display.confirm(new String[]{Strings.get(623)}, (byte)-122)){
					restart = false;
				}else{
					AppContext.setPendingAction(new Byte((byte)10));
					restart = true;
				}
				if(restart) return;
				display.prepareNetwork();
				stopSelected();
				return;
			}
			case 11: {
				if (!hasSelection()) return;
				try {
					Track t = selectedTask();
					// Tasks that are paused (1) or failed (3) go back to waiting and are offered
					// to schedule.
					if (t != null && t.status == 1 || t.status == 3) {
						setStatus(t, (byte) -1);
						schedule(t);
					}
					return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
			case 13:
				if(hasSelection()){
					Track task = selectedTask();
					if(task != null){
						// An unfinished remote item gets a remote delete request with no stop
						// flag; every other task asks for confirmation with command -21.
						if(task.kind == 1 && task.status != 4){
							requestRemoteDelete(task, false);
							return;
						}
						confirmDelete(-21);
					}
					return;
				}
				break;
			case 14:
				confirmDelete(-22);
				return;
			case 16:
				display.openPanel((byte) 106);
				return;
			case 17:
				resumeAll();
				return;
			case 18:
				stopAll();
				return;
			case 19: {
				Track task = selectedTask();
				// A running or waiting download is stopped before its url, fileName, extra and
				// referer are handed over in the ext:dl_by_netdisk link.
				if(task.status == -1 || task.status == 0){
					stopSelected();
					display.showMessage(Strings.get(700));
				}
				String url = StringUtil.join("ext:wo:",
					StringUtil.join("ext:dl_by_netdisk:", task.url, "|", task.fileName, "|", task.extra),
					"|", task.referer);
				display.navigate(url);
				return;
			}
			case 20:
				requestList();
				return;
			case 32:
				if(!hasSelection()) return;
				retrySelected();
				return;
			case 33: {
				if(!hasSelection()) return;
				Track task = selectedTask();
				// Only tasks that are neither running nor waiting open their url.
				if(task != null && task.status != 0 && task.status != -1){
					if(!StringUtil.isEmpty(task.url)){
						display.openUrl(task.url);
					}
					return;
				}
				return;
			}
			case 34:
				openTask(selectedTask());
				return;
			case 50:
				display.getView().dispatch(8);
				return;
			case 61:
				toggleMode(2);
				return;
			case 62:
				toggleMode(1);
				return;
			case 64:
				display.openPanel((byte) 12);
				return;
			case 65: {
				Track task = selectedTask();
				openFile(new StringBuffer().append(task.savePath).append(task.saveName).toString(), (FileBrowser) null);
				return;
			}
			case 68: {
				Track task = selectedTask();
				WebPage page = WebPage.create();
				page.nodeFlags |= 2;
				FileBrowser.showFileInfo(page, task.savePath, task.saveName);
				return;
			}
			case 99:
				display.refreshLayout();
				break;
			case 106:
				play();
				return;
			default:
				break;
		}
	}

	/**
	 * Cancel returns home. Open with a new non-empty name stores {task, new name, old full path}
	 * in pendingArgs and starts TickThread code 4; applyRename later reads pendingArgs. An empty
	 * name only alerts and leaves the box open.
	 */
	public final void commandAction(Command command, Displayable d){
		if (command == display.cancelCommand) {
			display.showHome2();
			return;
		}
		if (command == openCommand) {
			String name = ((TextBox)d).getString();
			if(StringUtil.isEmpty(name)){
				display.alertFailure();
				return;
			}
			Track task = selectedTask();
			if(!name.equals(task.saveName)){
				String srcPath = new StringBuffer().append(task.savePath)
				.append(task.saveName).toString();
				pendingArgs = new Object[]{task,name,srcPath};
				new TickThread(4, this).start();
			}
			display.showHome2();
			return;
		}
		display.commandAction(command, d);
	}

	private static void appendCpLink(WebPage page,String type){
		page.appendText("  ");
		// Adds an ext:cp: link carrying the given text right after it.
		page.addLink(new StringBuffer().append("ext:cp:").append(type).toString(),null);
		page.appendText(Strings.get(295));
		page.closeNodeRange();// 结束链接
	}

	public final void applyRename() {
		Track task = (Track)((Object[])pendingArgs)[0];
		String name = (String)((Object[])pendingArgs)[1];
		// The task keeps its old name when FileBrowser.renameFile fails.
		if(FileBrowser.renameFile((String)((Object[])pendingArgs)[2], name)){
			task.saveName = name;
			refreshAsync();
			return;
		}
		display.alertFailure();
	}

	private void confirmDelete(int command){
		Vector commands = new Vector();
		commands.addElement(new Object[]{Strings.get(647), "", new int[]{0}});
		AppContext dm = AppContext.getInstance();
		// A one-option choice page. Its OK command carries the delete command number and {page,
		// this}.
		WebPage page = ItemMenu.createChoicePage(Strings.get(64), commands, 5, -1);
		dm.showPage(page, new Command2(Strings.get(328), (byte)command, new Object[]{page, this}),
			new Command2(Strings.get(324), (short)24), null);
	}

	public final void deleteAll(boolean delContent){
		// Walks backwards so removals do not shift entries still to be checked. Category 2 removes
		// finished non-kind-2 tasks and category 3 removes kind 2 files; in any other mode nothing
		// is removed.
		for(int i = tasks.size()-1;i>=0;i--){
			Track task = (Track) tasks.elementAt(i);
			if ((mode == 2 && task.status == 2 && task.kind != 2)
				|| (mode == 3 && task.kind == 2)) {
				deleteTask(task,delContent);
			}
		}
		AppContext.setModified(true);
		refreshAsync();
	}

	public final void deleteSelected(boolean delContent){
		Track task = selectedTask();
		// Remote items are deleted by a remote request, local and kind 2 ones at once; kind 3
		// tasks are left as they are.
		if (task.kind != 0 && task.kind != 2) {
			if (task.kind == 1) {
				requestRemoteDelete(task,delContent);
			}
		}
		else {
			deleteTask(task,delContent);
			refreshAsync();
		}
		AppContext.setModified(true);
	}

    /**
     * delete task and disk file simultaneously if delContent == true
     */
    private void deleteTask(Track dl, boolean delContent) {
        // A running download cannot have its file removed now, so its thread gets deleteFlag 1 and
        // onTaskFinished deletes the file when it ends. The focused row is saved in focusRow so
        // the rebuilt list keeps its place.
        if (dl == null) {
            return;
        }
        // 删除文件
        if (delContent) {
            if (dl.status == 0) {
                ((CardContext) dl.attachment).deleteFlag = 1;
            } else {
                FileBrowser.deleteFile(new StringBuffer().append(dl.savePath).append(dl.saveName)
                .toString());
            }
        }

        // delete task.
        focusRow = display.getView().getPage().nodeIndex;
        // stopSelected acts on the current selection.
        if(dl.status == 0){
            stopSelected();
        }
        DownloadPage.tasks.removeElement(dl);
        display.getView().getPage().nodeStore.select(display.getView().getPage().currentNode,-1,2);
    }
	
	/**
	 * Restarts the selected task from zero bytes. It makes up to five checks 200 ms apart for a
	 * stopped status (1, 2 or 3). A finished task is set back to waiting and moved to the end, and
	 * category 1 is rebuilt.
	 */
	private void retrySelected(){
		try{
			Track task = selectedTask();
			if(task == null || task.status == 0 || task.status == -1) return;
			int i = 0;
			while(i++ < 5){
				if(task != null && (task.status == 1 || task.status == 2 || task.status == 3)){
					task.downloaded = 0;
					if(task.status == 2){
						setStatus(task, (byte) -1);
						DownloadPage.tasks.removeElement(task);
						DownloadPage.tasks.addElement(task);
						reload(1);
					}else{
						setStatus(task, (byte) -1);
					}
					schedule(task);
					refresh();
					return;
				}
				StringUtil.sleep(200L);
			}
		}catch(Exception e){
		}
	}

	private void stopSelected() {
		stopTask(selectedTask());
		// Saving right away keeps the stopped state if the app exits.
		saveTasks(tasks,true);
	}

	/**
	 * A running task's file is closed and its thread cancelled; its status is not changed here. A
	 * waiting task becomes paused (1).
	 */
	private void stopTask(Track o){
		if(o != null){
			if(o.status == 0){
				try{
					if(o.file != null && !o.file.isClosed()){
						o.file.close();
						o.file = null;
					}
					if(o.attachment != null)
						((CardContext)o.attachment).cancel();
				}catch(Exception e){
				}
			}
			if (o.status == -1) {
				setStatus(o, (byte) 1);
			}
		}
	}

	private void stopAll() {
		for(int i=0;i<tasks.size();i++){
			stopTask((Track)tasks.elementAt(i));
		}
		refresh();
		saveTasks(tasks,true);
	}

	/**
	 * Paused and failed tasks go back to waiting one by one, with a 200 ms pause between starts.
	 */
	private void resumeAll() {
		for(int i=0;i<DownloadPage.tasks.size();i++) {
			Track task = (Track)DownloadPage.tasks.elementAt(i);
			if(task.status == 1 || task.status == 3){
				task.status = -1;
				schedule(task);
				StringUtil.sleep(200L);
			}
		}
		refresh();
	}

	/**
	 * ss holds at least eight fields: url, referer, extra, file name, a marker checked for ":lnk",
	 * a method, a body and a header block. A "post" method with a body sets option bit 8 and keeps
	 * the body. For a new local download the file is created empty.
	 */
	public static Track addTask(String[] ss, String path, byte kind){
		Track task = new Track((byte) 0);
		task.id = ++fileCount;
		task.url = StringUtil.safe(ss[0]);
		task.referer = StringUtil.safe(ss[1]);
		task.extra = StringUtil.safe(ss[2]);
		task.fileName = StringUtil.safe(ss[3]);
		task.kind = kind;
		task.saveName = FileHandle.uniqueName(path, task.fileName, true, false, task);
		if(task.kind == 0){
			task.saveName = FileHandle.uniqueName(path, task.fileName, true, false, task);
			if(task.file == null){
				task.file = FileHandle.open(new StringBuffer().append(task.savePath).append(task.saveName).toString(), 3);
			}
			if(!task.file.exists()){
				task.file.create();
				task.downloaded = 0;
			}
			task.file.close();
			task.file = null;
			task.savePath = StringUtil.safe(path);
		}
		if(ss[4] != null && ss[4].indexOf(":lnk") != -1){
			task.options = (byte) StringUtil.setFlag(task.options, 2);
		}
		if(StringUtil.notEmpty(ss[5]) && StringUtil.equalsIgnoreCase(ss[5], "post") && StringUtil.notEmpty(ss[6])){
			task.options = (byte) StringUtil.setFlag(task.options, 8);
			task.postData = StringUtil.toBytes(ss[6].toCharArray());
			String header;
			if(StringUtil.notEmpty(header = ss[7])){
				String key = "content-type:";
				int index;
				if((index = header.toLowerCase().indexOf(key)) != -1){
					int end = header.toLowerCase().indexOf("\r\n", index);
					// For the header block "Content-Type: text/plain\r\nX: y" the type is
					// "text/plain". Without a CRLF the type runs to the end of the block.
					task.contentType = header.substring(key.length() + index, end > index ? end : header.length()).trim();
				}
			}
		}
		tasks.addElement(task);
		return task;
	}

	/**
	 * Saves the list, lets schedule start waiting tasks and then rebuilds category 1.
	 */
	public final void clearFinished() {
		CardContext.addStat(CardContext.statDownloadsStarted, 1L, true);
		saveTasks(tasks, true);
		schedule((Track) null);
		reload(1);
	}

	/**
	 * Does nothing for a task already running. Other kinds than 3 get their target file opened,
	 * and created with downloaded reset to 0 if it does not exist. A CardContext thread is then
	 * started for the task.
	 */
	private void startTask(Track dl){
		if(dl.status == 0)
			return;
		if(dl.kind != 3){
			if(dl.file == null)
				dl.file = FileHandle.open(
					new StringBuffer().append(dl.savePath).append(dl.saveName).toString(), 3);
			if(!dl.file.exists()){
				dl.file.create();//创建空文件
				dl.downloaded = 0;
			}
		}
		CardContext thread = new CardContext(display, display.getView(), this, dl);
		dl.attachment = thread;
		// Running: schedule counts it against the two at a time, and it is not started twice.
		dl.status = 0;
		dl.startTime = System.currentTimeMillis();
		dl.received = 0;
		thread.start();
	}

	/**
	 * Copies in to out until the stream ends or the effect stops. It updates the item's byte
	 * counts, speed and remaining time, and the global download stats, about every 300 ms.
	 */
	public final void transfer(InputStream in, OutputStream out, Track item, CardContext effect) throws IOException {
		byte[] buff = null;
		long startTime = 0L;
		// speedMode carries the last measured speed class between calls. Negating it makes a new
		// call allocate that class's buffer at once without measuring again; the class starts at
		// 0.
		speedMode = (byte) -speedMode;
		long sTime = System.currentTimeMillis();
		int total = 0;
		long eTime = 0L;
		boolean stop = true;
		while (true) {
			if (speedMode <= 0) {
				// pick a buffer size from the measured speed
				try {
					// -3 gives a 128 KiB buffer and class 3, while 0 or -2 gives 64 KiB. An
					// allocation failure or class -1 gives 40 KiB and class 1. Example: the
					// previous call ended in class 2, so this call starts at -2 and gets 64 KiB.
					if (speedMode != -2 && speedMode != 0) {
						if (speedMode == -3) {
							buff = new byte[131072];
							speedMode = (byte) -speedMode;
						}
					}
					else {
						buff = new byte[65536];
						speedMode = (byte) -speedMode;
					}
				}
				catch (Throwable e) {}
				if(buff == null || speedMode == -1){
					buff = new byte[40960];
					speedMode = 1;
				}
				startTime = System.currentTimeMillis();
			}

			// On the WAP network type the size is fixed at 40 KiB, or 10 KiB after a 2-second
			// sleep while the display is busy.
			if (Config.networkType == Config.wapNetwork) {
				int size;
				if (display.isBusy()) {
					StringUtil.sleep(2000L);
					size = 10240;
				}
				else {
					size = 40960;
				}
				byte[] newBuf = buff;
				if (buff != null && newBuf.length != size) {
					newBuf = new byte[size];
				}
				buff = newBuf;
			}

			int len;
			if ((len = in.read(buff)) == -1 || !effect.isRunning()) {
				break;
			}

			// Only a first call, with class 0, measures: the bytes of the first read per
			// millisecond. Below 33 gives class -1, below 65 gives -2, and anything else gives -3;
			// the next pass turns that into a buffer size.
			if (speedMode == 0) {
				startTime = Math.max(System.currentTimeMillis() - startTime, 1L);
				int speed = (int) (len / startTime);
				if (speed < 33) {
					speedMode = -1;
				}
				else if (speed < 65) {
					speedMode = -2;
				}
				else {
					speedMode = -3;
				}
			}

			CardContext.addStat(CardContext.statDownloadBytes, len, false);
			out.write(buff, 0, len);
			item.downloaded += len;
			item.received += len;
			total += len;
			long takeTime;
			// Once more than 300 ms have passed, speed becomes the window's bytes per millisecond.
			// The global stat is averaged with the running total, and the window restarts.
			if ((takeTime = (eTime = System.currentTimeMillis()) - sTime) > 300L) {
				item.speed = total / (int) takeTime;
				long value = CardContext.getStat(105);
				long average = value > 0L ? (value + totalSpeed()) / 2L : totalSpeed();
				CardContext.addStat(CardContext.statDownloadSpeed, average, false);
				sTime += takeTime;
				total = 0;

				if (item.totalSize > 0 && item.downloaded > 0 && item.speed > 0) {
					// speed times 1000 is bytes per second. For example, 5000000 bytes left at 50
					// gives 100 seconds.
					item.remaining = (item.totalSize - item.downloaded) / (item.speed * 1000);
				}

				int aveSp = (int) (item.received / (eTime - item.startTime));
				// The window speed is replaced by the average since start when it is lower, or
				// when it exceeds that average by more than twice the buffer in KiB. A 64 KiB
				// buffer allows 128 above it.
				if(item.speed < aveSp || item.speed > aveSp + (buff.length << 1 >> 10)){
					item.speed = aveSp;
				}
				if (item.kind != 3) {
					refresh();
				}
				stop = false;
			}

			boolean showHint;
			long lastTime = System.currentTimeMillis() - item.startTime;
			int flow = item.totalSize;
			int speed = item.speed;
			// A hint is shown once per flags lifetime and at most five times in all: after 30 s on
			// a file of at least 10485760 bytes running below 50.
			if (lastTime >= 30000L && !StringUtil.hasFlag(flags, 32)
				&& Config.hintCount < 5 && flow >= 10485760 && speed < 50) {
				flags = (byte) StringUtil.setFlag(flags, 32);
				Config.hintCount++;
				display.showMessage(Strings.get(701));
				Config.save();
				showHint = true;
			}
			else {
				showHint = false;
			}
			if (showHint) {
				stop = true;
			}
		}

		// stop stays true when no window update happened since the loop began or since a hint. The
		// speed then falls back to the overall average from startTime.
		if(stop){
			item.speed = (int) (item.received / Math.max(eTime - item.startTime, 1L));
			refresh();
		}
	}

	private static long totalSpeed(){
		int sum = 0;
		Track task;
		for(int i=0,len=tasks.size();i<len;i++){
			task = (Track)tasks.elementAt(i);
			if(task.status == 0)
				sum += task.speed;
		}
		return sum;
	}

	public final void refresh() {
		// Marks the page changed by bumping its revision, and only when the list's view is the
		// main view.
		if (display.getView()==AppContext.getInstance().mainView) {
			display.getView().getPage().revision++;
			display.getView().repaint();
		}
	}

	private final void buildMenu(){
		// The same Menu object is cleared and reused.
		if(menu == null) menu = new Menu(-122);
		else menu.clearItems();

		byte[] data = selectedData();
		// the open offline list offers its menu with no row too (an empty list: Refresh)
		if(data != null && (data[0] == 55 || mode == 4)){
			switch(mode){
				case 1: {
					menu.addTextItem(Strings.get(640), 10);
					menu.addTextItem(Strings.get(641), 11);
					menu.addTextItem(Strings.get(648), 1);
					menu.addTextItem(Strings.get(643), 13);
					menu.addTextItem(Strings.get(669), 19);
					Menu more = menu.addSubMenu(Strings.get(642), 0);
					more.addTextItem(Strings.get(661), 32);
					more.addTextItem(Strings.get(662), 33);
					menu.addTextItem(Strings.get(659), 17);
					menu.addTextItem(Strings.get(660), 18);
					return;
				}
				case 2: {
					menu.addTextItem(Strings.get(666), 34);
					menu.addTextItem(Strings.get(591), 3);
					menu.addTextItem(Strings.get(648), 1);
					menu.addTextItem(Strings.get(643), 13);
					Menu more = menu.addSubMenu(Strings.get(642), 0);
					more.addTextItem(Strings.get(661), 32);
					more.addTextItem(Strings.get(662), 33);
					menu.addTextItem(Strings.get(653), 14);
					return;
				}
				case 3:
					menu.addTextItem(Strings.get(586), 65);
					menu.addTextItem(Strings.get(591), 3);
					menu.addTextItem(Strings.get(592), 68);
					menu.addTextItem(Strings.get(643), 13);
					menu.addTextItem(Strings.get(653), 14);
					break;
				case 4:
					menu.addTextItem(Strings.get(302), 106);
					menu.addTextItem(Strings.get(608), 4);
					menu.addTextItem(Strings.get(691), 5);
					menu.addTextItem(Strings.get(688), 20);
					menu.addTextItem(Strings.get(687), 6);
					menu.addTextItem(Strings.get(689), -99);
					menu.addTextItem(Strings.get(643), 13);
					return;
				default:
					break;
			}
			return;
		}
		menu.addTextItem(Strings.get(656), 16);
		menu.addTextItem(Strings.get(651), 2);
	}

	/**
	 * Returns the number after the first '/', as in "0-99/1000", which gives 1000. It returns 0
	 * for null and -1 when there is no slash, the slash ends the text or the rest is not a number.
	 */
	public static long parseSize(String url){
		if(url == null){
			return 0L;
		}
		long value = -1L;
		try{
			int index;
			if((index = url.indexOf('/')) != -1 && index != url.length()-1){
				value = Long.parseLong(url.substring(index+1,url.length()));
			}
		}catch(Exception e){
		}
		return value;
	}

	/**
	 * Needs both "attachment" and "filename=" in any case, and strips one quote at each end.
	 * `attachment; filename="a.zip"` gives a.zip. It returns "" for an empty header and null when
	 * these parts are missing.
	 */
	public static String extractFileName(String header){
		if(StringUtil.isEmpty(header)){
			return "";
		}
		String fileName = null;
		String h = header.toLowerCase();
		int i = 0;
		if(h.indexOf("attachment") != -1 && (i = h.indexOf("filename=")) != -1){
			String name = header.substring(i+9, header.length());
			StringBuffer stringbuffer = new StringBuffer(name.trim());
			if(stringbuffer.charAt(0) == '"' || stringbuffer.charAt(0) == '\'')
				stringbuffer.deleteCharAt(0);
			if(stringbuffer.charAt(stringbuffer.length() - 1) == '"' || stringbuffer.charAt(stringbuffer.length() - 1) == '\'')
				stringbuffer.deleteCharAt(stringbuffer.length() - 1);
			fileName = stringbuffer.toString();
			stringbuffer.setLength(0);
		}
		return fileName;
	}
	
	public static void renameTask(Track task, String name){
		// Two tries. A unique name starting with unknow_file_ ends the rename, and a failed try
		// deletes the file named name before the next try.
		if(task != null && !task.saveName.equals(name)){
			int lose = 0;
			while(++lose <= 2){
				try{
					String newName;
					if((newName = FileHandle.uniqueName(task.savePath, name, false, true, null)).startsWith("unknow_file_")) return;
					if(task.file != null)
						task.file.rename(newName);//rename file
					task.saveName = newName;
					if(!task.file.exists())
						task.file.create();
					return;
				}catch(Exception e){
					FileHandle.delete(name);//delete file
				}
			}
		}
	}
	
	public static boolean hasActive() {
		for (int i = 0; i < tasks.size(); i++) {
			if (((Track) tasks.elementAt(i)).status == 0) {
				return true;
			}
		}
		return false;
	}
	
	public final String addUpload(String path) {
		if (path != null && path.length() > 0) {
			state = 1;
		}
		String session = new StringBuffer().append(Long.toString(System.currentTimeMillis())).append(uploadParts.size()).toString();
		String[] part = new String[2];
		part[0] = session;
		part[1] = path;
		uploadParts.addElement(part);
		StringBuffer buffer = new StringBuffer(20);
		buffer.append("file|upload://");
		buffer.append(sessionSn).append(':');
		buffer.append(session).append(':');
		buffer.append('0');
		return buffer.toString();
	}
	
	/** The file that an upload reference of addUpload stands for while no upload server takes it (no session): a direct form sends it itself. */
	public final String pathOf(String reference) {
		// Looks only while no serial is set, matching the session id between colons.
		for (int i = 0; sessionSn == null && i < uploadParts.size(); i++) {
			String[] part = (String[]) uploadParts.elementAt(i);
			if (reference.startsWith("file|upload://") && reference.indexOf(":" + part[0] + ":") > 0) {
				return part[1];
			}
		}
		return null;
	}

	public final void writeFile(String path, String name, byte[] content) {
		try {
			// Names starting with '/' are rejected. An existing file is never overwritten and only
			// produces message 616.
			if (name.startsWith("/")) {
				throw new Exception(Strings.get(615));
			}
			String fullPath = new StringBuffer().append(path).append(name).toString();
			FileHandle file;
			if (!(file = FileHandle.open(fullPath, 3)).exists()) {
				file.create();
				OutputStream os = file.openOutput();
				os.write(content);
				os.close();
				file.close();
				display.showMessage(Strings.get(75));
				display.refreshFiles();
				return;
			}
			display.showMessage(Strings.get(616));
		} catch (Exception e) {
			display.showSaveError();
		}
	}
	
	public final void execute(String path, String name, WebPage page) {
		FileHandle file = null;
		OutputStream os = null;
		DataOutputStream dos = null;
		StreamWriter writer = null;
		try {
			// Writes the page into a new file and records the file as a kind 2 entry through
			// instance.addFinished, raising finishedCount.
			if (!(file = FileHandle.open(new StringBuffer().append(path).append(name.trim()).toString(), 3)).exists()) {
				file.create();
				display.refreshFiles();
				os = file.openOutput();
				writer = new StreamWriter(os);
				dos = new DataOutputStream(writer);
				page.writeTo(dos);
				writer.flushAll();
				DownloadPage.instance.addFinished(path, name, 0, (byte) 2);
				finishedCount++;
				display.showMessage(Strings.get(637));
			} else {
				display.showMessage(Strings.get(616));
			}
		} catch (Exception e) {
			display.showSaveError();
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {}
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {}
			}
			if (file != null) {
				try {
					file.close();
				} catch (Exception e) {}
			}
		}
	}
	
	public final void setStatus(Track task, byte status) {
		// A finished task moves to the front. Once more than 50 finished local tasks exist, the
		// extras are trimmed from the end, where the older ones sit.
		task.status = status;
		if (task.status == 2) {
			tasks.removeElement(task);
			tasks.insertElementAt(task, 0);
			int count = countPending();
			// keep at most 50 such entries
			for (int i = tasks.size() - 1; count > 50 && i >= 0; i--) {
				if (((Track) tasks.elementAt(i)).status == 2 && ((Track) tasks.elementAt(i)).kind == 0) {
					tasks.removeElementAt(i);
					count--;
				}
			}
		}
		if (task.kind != 3) {
			refresh();
		}
	}
	
	// starts waiting tasks while fewer than two are running
	public synchronized void schedule(Track item) {
		// Counts running non-kind-3 tasks and records the first two waiting indexes, returning as
		// soon as two are running. With one running and waiting tasks at indexes 3 and 5, only
		// index 3 is started. A given item is started only if it is waiting, and a failed start
		// marks it 3.
		int running = 0;
		int[] waiting = new int[2];
		for (int i = 0; i < 2; i++) {
			waiting[i] = -1;
		}
		int n = 0;
		Track task = null;
		for (int i = 0; i < tasks.size(); i++) {
			if ((task = (Track) tasks.elementAt(i)).status == 0 && task.kind != 3) {
				running++;
			} else if (task.status == -1 && n < 2) {
				waiting[n++] = i;
			}
			if (running >= 2) {
				return;
			}
		}
		if (item != null) {
			if (item.status == -1) {
				try {
					startTask(item);
					return;
				} catch (Exception e) {
					item.status = 3;
					return;
				}
			}
		} else {
			for (int i = 0; i < 2 - running; i++) {
				try {
					if (waiting[i] >= 0 && (task = (Track) tasks.elementAt(waiting[i])).status == -1) {
						startTask((Track) tasks.elementAt(waiting[i]));
					}
				} catch (Exception e) {
					task.status = 3;
				}
				task = null;
			}
		}
	}
	
	public static String nameOf(Track task){
		if(task == null)
			return "";
		return task.saveName;
	}
	
	/**
	 * Name of the selected task.
	 */
	public final String selectedName(){
		Track task = selectedTask();
		if(task == null) return "";
		return task.saveName;
	}
	
	/**
	 * A null argument falls back to the selected task.
	 */
	public final boolean isUctTask(Track task){
		if(task == null)
			task = selectedTask();
		if(task == null) return false;
		return isUctFile(task.saveName);
	}
	
	public static boolean isUctFile(String fileName){
		if(fileName == null) return false;
		String ext;
		if(StringUtil.notEmpty(ext=FileHandle.extension(fileName))
			&& ext.toLowerCase().equals(".uct"))
				return true;
		return false;
	}
	
	private void showUploadResult(byte[] response, String fileName){
		int msgId;
		int textId;
		// A non-negative result from Config.importResult is shown together with message 51;
		// otherwise message 52 is shown.
		if((msgId = Config.importResult(response,fileName)) >= 0){
			display.showResult(msgId);
			textId = 51;
		}else{
			textId = 52;
		}
		String text = Strings.get(textId);
		WebClient.appContext.showMessage(text);
	}
	
	/**
	 * Reads a whole file, or returns null when it is larger than
	 * the device limit.
	 */
	public static byte[] readFileBytes(String path){
		byte[] result = null;
		FileHandle file = null;
		InputStream is = null;
		try{
			// Files larger than the device limit are refused before any bytes are read.
			if((file = FileHandle.open(path, 3)).size() > DeviceInfo.getInstance().maxFileSize()) return null;
			result = StringUtil.readAll(is = file.openInput(), -1, 2048);
		}catch(Exception e){
		} finally {
			StringUtil.close(is);
			StringUtil.close(file);
		}
		return result;
	}
	
	public final void openTask(Track task){
		if(task == null) return;
		openFile(new StringBuffer().append(task.savePath).append(task.saveName).toString(), (FileBrowser) null);
	}
    
	/**
	 * 打开指定路径的文件
	 * @param filepath 文件名(带后缀)
	 * @param tf FileBrowser对象(传递自FileBrowser的打开事件)
	 */
	public final void openFile(String filepath,FileBrowser tf){
		// Checks are made in order: .uct files are imported, .uhtml files open as local pages, and
		// images go to the browser entry or an image view. Anything else goes to the device
		// launcher where one exists, and to nothing otherwise.
		if(StringUtil.isEmpty(filepath)){
			return;
		}
		if(isUctFile(filepath)){
			if(filepath != null){
				showUploadResult(readFileBytes(filepath),filepath);
			}
			return;
		}
		if(FileHandle.extension(filepath).equals(".uhtml")){
			if(tf != null)
				tf.restorePath();
			display.openLocal(filepath);
			return;
		}
		if(isImageFile(filepath)){
			if(tf != null){
				tf.openEntry((byte)0);
				return;
			}
			ItemMenu im = new ItemMenu(display);
			byte[] imgData = readFileBytes(filepath);
			display.loadImage(im,imgData,filepath);
			im.rightSoftkey = new Command2(Strings.get(432),(short)24);
			im.leftSoftkey = null;
			display.pushPage(im, (Menu) null, (Object) null);
			return;
		}
		if(DeviceInfo.canLaunch()){
			if(DeviceInfo.useAlternateLauncher()){
				new FileLauncher();
				FileLauncher.launch(filepath);
				return;
			}
			if(DeviceInfo.hasLauncher()){
				new FileLauncher();
				FileLauncher.open(filepath);
			}
		}
	}
	
	public static boolean isImageFile(String name){
		String suffix = FileHandle.extension(name);
		// jpg and jpeg count only when the device supports JPEG.
		if(StringUtil.endsWithIgnoreCase(suffix,"png")||
				StringUtil.endsWithIgnoreCase(suffix,"gif")||
				StringUtil.endsWithIgnoreCase(suffix,"bmp")||
				(StringUtil.endsWithIgnoreCase(suffix,"jpg") || StringUtil.endsWithIgnoreCase(suffix,"jpeg")) && DeviceInfo.supportsJpeg()){
			return true;
		}
		return false;
	}
   
	public final boolean isTaskSelected(){
		byte[] data = selectedData();
		if(data != null && data[0] == 55)
			return true;
		return false;
	}
	
	/**
	 * Type 3 looks for kind 2 files. Types 1 and 2 look for unfinished and finished tasks of any
	 * kind other than 2.
	 */
	public static boolean hasTaskOfType(int type){
		Track task;
		for(int i=0;i<tasks.size();i++){
			task = (Track)tasks.elementAt(i);
			if(type == 3){
				if(task != null && task.kind == 2)
					return true;
				continue;
			}
			if(task != null && task.kind != 2
					&& ((type == 1 && task.status != 2)
					|| (type == 2 && task.status == 2)))
				return true;
		}
		return false;
	}
	
	public static boolean isSynced() {
		return StringUtil.hasFlag(flags, 1);
	}
	
	/**
	 * Parses "ext:dwo_new:mode|url|name|size|extra|referer", URL-decoding url, extra and referer.
	 * The new remote item goes into finishedQueue until acknowledged, into downloadedItems and at
	 * the front of tasks. It is then queued as event 2 with status 9.
	 */
	public final void startDownload(String obj){
		ensureWorker();
		lastActionTime = System.currentTimeMillis();
		Track task = new Track();
		task.id = ++fileCount;
		String[] args = StringUtil.split(obj.substring(obj.indexOf("ext:dwo_new:") + "ext:dwo_new:".length()), "|");
		task.setMode(StringUtil.parseInt(args[0]));
		task.url = decodeName(args[1]);
		task.fileName = args[2];
		task.totalSize = StringUtil.parseInt(args[3]);
		task.extra = decodeName(args[4]);
		task.referer = decodeName(args[5]);
		task.kind = 1;
		this.finishedQueue.addElement(task);
		downloadedItems.addElement(task);
		DownloadPage.tasks.insertElementAt(task,0);
		enqueue(task,(byte)2,(byte)9);
		// Setting hintCount to its limit of 5 stops transfer from showing its slow-speed hint.
		Config.hintCount = 5;
		Config.save();
	}
	
	private static String decodeName(String s){
		try {
			return StringUtil.decode(s,"UTF-8");
		}catch (Exception e) {
			return s;
		}
	}
	
	private void requestRemoteDelete(Track task,boolean stop){
		lastActionTime = System.currentTimeMillis();
		// The stop choice is stored in byte 2 of the attachment's second array, which
		// buildRequestNode sends with the delete request.
		if(task == null) return;
		((byte[])((Object[])task.attachment)[1])[2] = (byte)(stop?1:0);
		enqueue(null,(byte)3,(byte)11);
	}
	
	private void requestList(){
		ensureWorker();
		// Only an empty queue gets a new list request, so repeated calls do not pile up requests.
		if(this.pendingQueue.size() == 0){
			Track task = new Track();
			task.id = ++fileCount;
			enqueue(task,(byte)1,(byte)5);
		}
	}
	
	private void enqueue(Track task,byte event,byte mark){
		Track _task = task == null ? selectedTask() : task;
		((byte[])((Object[])_task.attachment)[1])[0] = event;
		// A null task means the selected one. The event byte goes into its attachment and the
		// status shows the pending mark, and then the worker waiting on the queue is woken.
		_task.status = mark;
		synchronized (this.pendingQueue) {
			this.pendingQueue.addElement(_task);
			this.pendingQueue.notifyAll();
		}
	}
	
	/**
	 * Runs on the worker thread while flags bit 2 is set. Each pass waits for queued requests,
	 * sends up to PENDING_MAX of them in one POST with up to three attempts, and parses the reply.
	 * When the loop ends, remote items are removed from tasks and all sync state is cleared.
	 */
	public final void syncLoop(){
		while(StringUtil.hasFlag(flags, 2)){
			try {
				int size;
				synchronized (this.pendingQueue) {
					if(this.pendingQueue.size() == 0){
						this.pendingQueue.wait();
					}
					size = this.pendingQueue.size();
				}
				
				if(!StringUtil.hasFlag(flags, 2)){
					break;
				}
				// Bit 2 marks a request in progress while rebuilding shows it; the finally block
				// clears it and rebuilds again.
				flags = (byte)StringUtil.setFlag(flags, 4);
				refreshRemote();
				
				int retries = 0;
				HttpConnection conn = null;
				OutputStream os = null;
				ResponseStream is = null;
				DataInputStream dis = null;
				int count = size > PENDING_MAX ? PENDING_MAX : size;
				byte[] data = buildRequest(count);
				while(retries < 3){
					try{
						String[] s = StringUtil.splitHost(SiteConfig.syncServer);
						conn = CardContext.openConnection("http://", s[0], s[1]);
						conn.setRequestMethod("POST");
						HttpSetup.apply(conn);
						conn.setRequestProperty("Accept-Encoding","gzip;q=1.0,identity;q=0.8");
						os = conn.openOutputStream();
						os.write(data);
						int code = conn.getResponseCode();
						String type = conn.getHeaderField("Content-Type");
						// Anything but a 200 reply of type application/octet-stream counts as a
						// failed attempt.
						if(code != 200 || 
								!"application/octet-stream".equals(type)){
							retries++;
							continue;
						}
						is = CardContext.openResponse(conn, new int[1]);
						dis = new DataInputStream(is);
						parseResponse(dis);
					}catch(Exception e){
						retries++;
						continue;
					}finally {
						StringUtil.close(is);
						StringUtil.close((InputStream) dis);
						StringUtil.close(os);
						StringUtil.close(conn);
					}
					break;
				}
				
				// After three failures the sent requests are removed and marked 10. Bit 4 is
				// raised only if no request has ever succeeded (bit 3 unset).
				if(retries >= 3){
					for(int i=count-1;i>=0;i--){
						Track task = (Track)pendingQueue.elementAt(i);
						pendingQueue.removeElementAt(i);
						task.status = 10;
					}
					pendingUrl = null;
					if(!StringUtil.hasFlag(flags, 8)){
						flags = (byte)StringUtil.setFlag(flags, 16);
					}
				}else{
					flags = (byte)StringUtil.setFlag(flags, 8);
					flags = (byte)StringUtil.clearFlag(flags, 16);
				}
				
				int remain;
				if((remain = this.pendingQueue.size()) > 0){
					// Requests already sent three times are dropped even when they had no reply.
					for(int i=remain-1;i>=0;i--){
						if(((Track)this.pendingQueue.elementAt(i)).getRetries() >= 3)
							this.pendingQueue.removeElementAt(i);
					}
				}
			}catch (Exception e) {
			}finally{
				flags = (byte)StringUtil.clearFlag(flags, 4);
				refreshRemote();
			}
		}
		
		removeRemote(tasks);
		
		this.pendingUrl = null;
		this.pendingExtra = null;
		this.sessionS = null;
		this.sessionT = null;
		downloadedItems = null;
		this.finishedQueue = null;
		this.pendingQueue = null;
	}
	
	/**
	 * Builds a 16-byte plain header: the four-byte tag, version 2, type 1 and ten zero bytes. Then
	 * come the first size queued requests, linked as one message, whose bytes are passed through
	 * StringUtil.encode. Each request's retry count rises by one. Any failure returns null.
	 */
	private byte[] buildRequest(int size){
		try{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.write(StringUtil.toBytes("UCLX"));
			dos.writeByte(2);
			dos.writeByte(1);
			dos.write(new byte[10]);
			byte[] header = bos.toByteArray();
			StringUtil.close(bos);
			StringUtil.close(dos);
			
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			BookmarkEntry root = null;
			try{
				Track task = (Track)pendingQueue.elementAt(0);
				task.setRetries(task.getRetries()+1);
				BookmarkEntry e1 = buildRequestNode(task);
				root = paramStore.wrapRequest(e1);
				for(int i=1;i<size;i++){
					task = (Track)pendingQueue.elementAt(i);
					task.setRetries(task.getRetries()+1);
					BookmarkEntry e2 = buildRequestNode(task);
					e1.next = e2;
					e1 = e2;
				}
				PageLoader.writeMessage(dos, root);
			}catch(IOException e){
			} finally {
				StringUtil.disposeTree(root);
			}
			byte[] _data = StringUtil.encode(bos.toByteArray());
			StringUtil.close(bos);
			StringUtil.close(dos);
			return StringUtil.concat(header, _data);
		}catch(Throwable e){
			return null;
		}
	}
	
	/**
	 * Maps the task's action to the matching paramStore builder: 1 list, 2 add, 3 delete, 4
	 * enable, 5 disable, 6 rename. Other values give null.
	 */
	private BookmarkEntry buildRequestNode(Track t){
		if(t != null){
			switch((byte)t.getAction()){
				case 1:
					return paramStore.listRequest(String.valueOf(t.id), pendingUrl, pendingExtra, selectRequest);
				case 2:
					return paramStore.addRequest(String.valueOf(t.id),
						StringUtil.toBytes(t.url), StringUtil.toBytes(t.extra), StringUtil.toBytes(t.referer), StringUtil.toBytes(t.fileName),
						t.totalSize, t.remoteSize, t.getMode());
				case 3:
					return paramStore.deleteRequest(String.valueOf(t.id),
						t.getKey(), ((byte[])((Object[])t.attachment)[1])[2]);
				case 4:
					return paramStore.enableRequest(String.valueOf(t.id), t.getKey());
				case 5:
					return paramStore.disableRequest(String.valueOf(t.id), t.getKey());
				case 6:
					return paramStore.renameRequest(String.valueOf(t.id), t.getKey(), StringUtil.toBytes(t.fileName));
				default:
					break;
			}
		}
		return null;
	}
	
	/**
	 * Checks the tag and type that buildRequest writes and skips the ten reserved bytes. It reads
	 * the message tree, then takes the list from child 0 of the root and action results from child
	 * 1. Any exception is swallowed.
	 */
	private void parseResponse(DataInputStream dis){
		ByteArrayOutputStream bos = null;
		ByteArrayInputStream bis = null;
		try{
			byte[] head = new byte[4];
			dis.read(head);
			if(!new String(head).toUpperCase().equals("UCLX")) return;
			byte version = dis.readByte();
			if(dis.readByte() != 1) return;
			dis.skip(10L);
			if(version == 2 || version == 1){
				bos = new ByteArrayOutputStream();
				int temp;
				while((temp = dis.read()) >= 0){
					bos.write(temp);
				}
				byte[] bytes = bos.toByteArray();
				int headerLength = StringUtil.gzipHeaderLength(bytes);
				// For versions 1 and 2 the rest is read into memory and read again from an offset.
				// A header length of 10 starts at byte 8, and any other length at byte 2.
				int offset = headerLength == 10 ? 8 : 2;
				bis = new ByteArrayInputStream(bytes,offset,bytes.length-headerLength);
				dis = new DataInputStream(bis);
			}
			BookmarkEntry root = paramStore.createRoot();
			PageLoader.readMessage(dis,root);
			BookmarkEntry pa;
			if((pa = PageLoader.getChild(root, 0)).status == 0){
				this.pendingExtra = stringValue(PageLoader.getChild(pa, 1));
				BookmarkEntry ea;
				// The old remote list is cleared when the first entry is valid, or when it reports
				// -1 and no extra value came back.
				if((ea = PageLoader.getChild(pa,0)).status == 0 ||
					(ea.status == -1 && StringUtil.isEmpty(this.pendingExtra))){
					downloadedItems.removeAllElements();
				}
				for(;ea != null && ea.status==0;ea = ea.next){
					Track t = new Track();
					t.id = ++fileCount;
					t.kind = 1;
					BookmarkEntry temp;
					if((temp=PageLoader.getChild(ea, 0)) != null && temp.value != null){
						String id = (String)temp.value;
						((Object[])t.attachment)[3] = id;
						temp = PageLoader.getChild(ea, 1);
						// The server's status value is shifted by 4, so remote statuses start at
						// 4. For example, 2 becomes 6, which describe shows as running with a time
						// left.
						t.status = temp != null && temp.value != null
							? (byte)(((Integer)temp.value).intValue() + 4)
							: (byte)4;
						if((temp=PageLoader.getChild(ea, 2)) != null && temp.value != null)
							((byte[])((Object[])t.attachment)[1])[3] = ((Integer)temp.value).byteValue();
						String ssu = stringOr(PageLoader.getChild(ea, 3), null);
						((Object[])t.attachment)[2] = ssu;
						t.url = stringOr(PageLoader.getChild(ea,4),null);
						t.extra = stringOr(PageLoader.getChild(ea,5),null);
						t.referer = stringOr(PageLoader.getChild(ea,6),null);
						t.fileName = stringOr(PageLoader.getChild(ea,7),null);
						t.totalSize = intOr(PageLoader.getChild(ea,8),0);
						t.startTime = intOr(PageLoader.getChild(ea,9),0);
						t.remaining = intOr(PageLoader.getChild(ea,10),0);
						t.setMode((byte)intOr(PageLoader.getChild(ea,11),t.getMode()));
						temp = PageLoader.getChild(ea,12);
						int idx = intOr(temp,0);
						((int[])((Object[])t.attachment)[0])[0]=idx;
						// Child 12 gives both the progress percentage and the value describe reads
						// for finished items.
						t.progress = intOr(temp,0);
						t.remoteSize = StringUtil.parseLong(stringValue(PageLoader.getChild(ea,15)));
					}else
						t = null;
					if(t != null)
						downloadedItems.addElement(t);
				}
				this.pendingUrl = stringValue(PageLoader.getChild(pa,3));
				BookmarkEntry pb;
				if((pb = PageLoader.getChild(pa, 2)).status == 0){
					this.sessionS = stringOr(PageLoader.getChild(pb, 0),this.sessionS);
					this.sessionT = stringOr(PageLoader.getChild(pb, 1),this.sessionT);
				}else if(StringUtil.isEmpty(this.pendingUrl)){
					this.sessionS = null;
					this.sessionT = null;
				}
			}
			
			BookmarkEntry e_item = PageLoader.getChild(root, 1);
			for(;e_item != null && e_item.status == 0;e_item=e_item.next){
				int act_count = ((Integer)PageLoader.getChild(e_item, 1).value).intValue();
				// Result 2 means not synced: remote items are cleared and bit 1 is dropped. Any
				// other result sets bit 1.
				if(act_count == 2){
					removeRemote(tasks);
					downloadedItems.removeAllElements();
					flags = (byte) StringUtil.clearFlag(flags, 1);
					this.serviceLink = stringOr(PageLoader.getChild(e_item, 3), this.serviceLink);
				}else{
					flags = (byte) StringUtil.setFlag(flags, 1);
				}
				String id = (String)PageLoader.getChild(e_item, 2).value;
				// Results 1 and 3 leave the request queued for another try until it has been
				// retried twice; any other result removes it.
				if(act_count != 1 && act_count != 3){
					removeById(pendingQueue, id);
				}else{
					Track t;
					if((t = findById(pendingQueue, id)) != null){
						if(t.getRetries() >= 2){
							removeById(pendingQueue, id);
						}else{
							t.setRetries(t.getRetries()+1);
						}
					}
				}
				switch(act_count){
					case 4:
						AppContext.getInstance().showMessage(Strings.get(702));
						break;
					case 5:
						AppContext.getInstance().showMessage(Strings.get(703));
						break;
					case 6:
						AppContext.getInstance().showMessage(Strings.get(704));
						break;
					case 7:
						AppContext.getInstance().showMessage(Strings.get(705));
						break;
					default:
						break;
				}
				removeById(finishedQueue, id);
				selectRequest = intOr(PageLoader.getChild(e_item, 4), selectRequest);
			}
			int count;
			// Items still unacknowledged and not failed go back to the front of the remote list
			// while synced.
			if((count = finishedQueue.size()) > 0){
				for(int i=count-1;i>=0;i--){
					Track temp1 = (Track)finishedQueue.elementAt(i);
					if(temp1.status == 10)
						finishedQueue.removeElementAt(i);
					else if(StringUtil.hasFlag(flags, 1)
						&& downloadedItems.indexOf(temp1) < 0)
						downloadedItems.insertElementAt(temp1,0);
				}
			}
			
			//更新下载中的任务状态
			count = pendingQueue.size();
			for(int s=0;s<count;s++){
				Track task = (Track)pendingQueue.elementAt(s);
				Track t;
				// Queued requests other than adds copy their pending status mark onto the matching
				// remote item.
				if(task.getAction() != 2 && (t = findByKey(downloadedItems, task.getKey())) != null){
					t.status = task.status;
				}
			}
			
			if(StringUtil.hasFlag(flags, 1)){
				removeRemote(tasks);
				count = downloadedItems.size();
				boolean dirty = false;
				for(int i=0;i<count;i++){
					Track t = (Track)downloadedItems.elementAt(i);
					// A remote status other than 4 or 7 counts as still changing. That starts
					// polling every 10 s, after a 10 s delay, while category 4 is open; otherwise
					// polling stops.
					if(t.status != 4 && t.status != 7)
						dirty = true;
					tasks.addElement(t);
				}
				
				if(dirty){
					if (mode == 4 && StringUtil.hasFlag(flags, 1) && timer == null){
						timer = new Timer();
						this.lastActionTime = System.currentTimeMillis();
						timer.schedule(new TimerJob(3, this), 10000L, 10000L);
					}
				}else{
					cancelTimer();
				}
			}
		}catch(Exception e){
		}finally{
			StringUtil.close(bis);
			StringUtil.close(bos);
		}
	}
	
	private static void removeRemote(Vector queue){
		int len;
		if(queue != null && (len=queue.size())>0){
			for(int i=len-1;i>=0;i--){
				if(((Track)queue.elementAt(i)).kind == 1){
					queue.removeElementAt(i);
				}
			}
		}
	}
	
	private static String stringOr(BookmarkEntry e, String or){
		if(e != null && e.value != null){
			// Byte values are UTF-8 decoded, whereas stringValue below expects the entry to hold a
			// String already.
			return StringUtil.fromUtf8((byte[])e.value);
		}
		return or;
	}
	
	private static String stringValue(BookmarkEntry e){
		if(e != null && e.value != null){
			return (String)e.value;
		}
		return null;
	}
	
	private static int intOr(BookmarkEntry e, int or){
		if(e != null && e.value != null){
			return ((Integer)e.value).intValue();
		}
		return or;
	}
	
	private static Track findByKey(Vector data, String id){
		if(StringUtil.isEmpty(id)) return null;
		int l = data.size();
		Track t;
		for(int i=0;i<l;i++){
			t = (Track)data.elementAt(i);
			if(id.equals(t.getKey())){
				return t;
			}
		}
		return null;
	}
	
	private static Track findById(Vector data, String id){
		if(StringUtil.isEmpty(id)) return null;
		int l = data.size();
		Track t;
		for(int i=0;i<l;i++){
			t = (Track)data.elementAt(i);
			if(id.equals(String.valueOf(t.id))){
				return t;
			}
		}
		return null;
	}
	
	/**
	 * Removes only the first task with that id.
	 */
	private static boolean removeById(Vector data, String id){
		if(StringUtil.isEmpty(id)) return false;
		int l = data.size();
		for(int i=0;i<l;i++){
			if(id.equals(String.valueOf(((Track)data.elementAt(i)).id))){
				data.removeElementAt(i);
				return true;
			}
		}
		return false;
	}
	
	private void cancelTimer(){
		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}
	
	private void ensureWorker(){
		// The queues are created once and then kept. The flag bit 2 set here keeps syncLoop
		// running.
		if(this.pendingQueue == null){
			this.pendingQueue = new Vector();
			this.finishedQueue = new Vector();
			downloadedItems = new Vector();
		}
		if(this.worker == null || !this.worker.isAlive()){
			flags = (byte)StringUtil.setFlag(flags, 2);
			this.worker = new TickThread(23,this);
			this.worker.start();
		}
	}
	
	public final void onTimer() {
		try {
			// Polling stops after 60 s without user action, and it is skipped while the current
			// page's address is ext:dwsave.
			if (System.currentTimeMillis() - this.lastActionTime >= 60000L) {
				cancelTimer();
				return;
			}
			if (display.getView().getPage().address == "ext:dwsave") {
				return;
			}
			requestList();
		} catch (Exception e) {
		}
	}
	
	public final void reloadList() {
		reload(4);
	}

	private void play() {
		Track task = selectedTask();
		// The play link adds play_code, the hex form of the encoded UTF-8 url, and play_from=java.
		char[] code = StringUtil.toHex(StringUtil.encode(StringUtil.getBytes(task.url, "utf-8")));
		StringBuffer buff = new StringBuffer();
		buff.append(task.url).append("&")
			.append("play_code=").append(String.valueOf(code))
			.append("&").append("play_from=java");
		this.display.playUrl(buff.toString());
	}

	public final void submitRename() {
		WebPage page = display.getView().getPage();
		if (page == null) return;
		String[][] data = page.nodeStore.collectValues();
		for(int i=0;i<data[0].length;i++){
			if("fn".equals(data[0][i])){
				String newName = data[1][i];
				lastActionTime = System.currentTimeMillis();
				// The new name is set locally first and then sent as event 6 (rename) with status
				// 9.
				selectedTask().fileName = newName;
				enqueue(null, (byte)6, (byte)9);
				return;
			}
		}
	}

	private void refreshRemote() {
		// In category 4 a focused task row is saved in focusRow before the rebuild, but a focused
		// category row is not; no list request is queued from here.
		if (mode == 4) {
			WebPage page;
			byte[] data;
			if ((data = (page = display.getView().getPage()).getClickedData()) != null && data[0] != 56) {
				focusRow = page.nodeIndex;
			}
			rebuild(4,false);
		}
	}

	public final void addFinished(String _path,String fileName, int size, byte type) {
		// Adds a finished entry of the given kind at the front, saves the list and rebuilds.
		Track task = new Track((byte) 0);
		task.id = ++fileCount;
		task.kind = type;
		task.saveName = fileName;
		task.savePath = _path;
		task.totalSize = size;
		task.status = 2;
		DownloadPage.tasks.insertElementAt(task,0);
		saveTasks(DownloadPage.tasks,true);
		refreshAsync();
	}

	public final boolean removeFinished(String path) {
		int size = DownloadPage.tasks.size();
		// Matches the full path of kind 2 entries only; the first match is removed and the list
		// saved.
		for(int i=0;i<size;i++){
			Track task = (Track) DownloadPage.tasks.elementAt(i);
			if(task.kind == 2 &&
				path.equals(new StringBuffer().append(task.savePath).append(task.saveName).toString())){
				DownloadPage.tasks.removeElement(task);
				finishedCount--;
				saveTasks(DownloadPage.tasks,true);
				refreshAsync();
				return true;
			}
		}
		return false;
	}
	
	public final boolean renameFinished(String path,String newFileName) {
		int size = DownloadPage.tasks.size();
		for(int i=0;i<size;i++){
			Track task = (Track) DownloadPage.tasks.elementAt(i);
			if(task.kind == 2 &&
				path.equals(new StringBuffer().append(task.savePath).append(task.saveName).toString())){
				task.saveName = newFileName;
				saveTasks(DownloadPage.tasks,true);
				refreshAsync();
				return true;
			}
		}
		return false;
	}

	/** Whether one of the list's menus is open over it. */
	public final boolean isVisible() {
		if ((menu != null && menu.open) || (popup != null && popup.open)) return true;
		for (int i = 0; menus != null && i < menus.length; i++) {
			if (menus[i] != null && menus[i].open) return true;
		}
		return false;
	}

	/** Closes the list's menus (a second menu key press). */
	public final void hide() {
		if (menu != null && menu.open) menu.hide();
		if (popup != null && popup.open) popup.hide();
		for (int i = 0; menus != null && i < menus.length; i++) {
			if (menus[i] != null && menus[i].open) menus[i].hide();
		}
		display.repaint();
	}
}
