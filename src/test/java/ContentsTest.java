/*
 * Runs ContentsApplet and a bare TreeContents under JUnit with the test class itself as host, so
 * getParameter reads params, getImage reads images and every showDocument lands in shown as "url
 * target". Each test fills params through start, which puts a fresh applet in the shared frame and
 * runs init on the event thread. It then paints the tree into an offscreen image and dispatches
 * synthetic mouse events at pixel positions. Assertions check the tree rows, the recorded
 * documents, pixel colours and one private field read by reflection.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The test plays the applet's host: its stub and context hand over the parameters, a document
 * base and the images, and record each showDocument. Needs a display (xvfb-run).
 */
public class ContentsTest implements AppletStub, AppletContext
{
	/**
	 * Gives each test a fresh root, so the index.html written by the anchor test never reaches
	 * another test.
	 */
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Kept across start calls within a test: start only adds keys, so a later start() reuses
	 * earlier ones, which the ICON loop and the ICON_NORMAL removal rely on.
	 */
	Hashtable params = new Hashtable();
	/**
	 * Keyed by URL.toString(), the same form getImage looks up.
	 */
	Hashtable images = new Hashtable();
	/**
	 * Entries have the form built by doc, so whole lists can be compared with assertEquals.
	 */
	Vector shown = new Vector();
	URL docBase;
	Frame frame = new Frame();
	ContentsApplet applet;

	@Before public void setUp() throws Exception
	{
		// Relative hrefs and parameters resolve to siblings of this file, which only the anchor
		// test actually writes.
		docBase = new File( dir.getRoot(), "index.html" ).toURI().toURL();
		// Creates the native peer, so components added later become displayable and can report
		// font metrics; this is why a display is needed.
		frame.addNotify();
	}

	@After public void tearDown()
	{
		frame.dispose();
	}

	@Test public void parametersBuildTheTree() throws Exception
	{
		// TEXT4 is absent and the expected tree has no "After the gap", so reading stops at the
		// first missing index; "nosuch:x" has an unknown protocol.
		start( "TEXT0", "Home", "URL0", "home.html",
			"TEXT1", "Guide", "URL1", "guide.html", "FRAME1", "main",
			"TEXT2", "Install", "URL2", "install.html", "INDENT2", "1",
			"TEXT3", "Broken", "URL3", "nosuch:x",
			"TEXT5", "After the gap", "URL5", "gap.html" );
		// Broken has no INDENT3 yet is expected at indent 1, the value of the entry before it.
		assertEquals( "0 Home;0 Guide;1 Install;1 Broken;", tree() );
		// Opens Guide so its children Install and Broken become rows 2 and 3; Guide itself opens
		// in main.
		clickRow( 1 );
		// Broken records nothing, since its URL cannot be built.
		clickRow( 3 );
		// Install has no FRAME2 yet is expected to open in main, the frame of the entry before it.
		clickRow( 2 );
		assertEquals( Arrays.asList( doc( "guide.html", "main" ), doc( "install.html", "main" ) ), shown );
	}

	@Test public void anchorsInsideTheAppletTagBuildTheTree() throws Exception
	{
		FileWriter page = new FileWriter( new File( docBase.getFile() ) );
		// Only anchors inside the applet tag whose name matches NAME count; list nesting sets the
		// indent, inner tags are dropped from captions, and an anchor split over lines is skipped.
		page.write( "<p><a href=\"out.html\">Outside</a>\n"
			+ "<applet code=\"ContentsApplet\" name=\"other\"><a href=\"other.html\">Other</a></applet>\n"
			+ "<applet code=\"ContentsApplet\" name=\"toc\" width=200 height=160>\n"
			+ "<ul>\n"
			+ "<li><a href=\"a.html\">Start</a><ul>\n"
			+ "<li><a href=\"b.html\" target=\"main\"><b>B</b> page</a></ul>\n"
			+ "</ul>\n"
			+ "<a href=\"split.html\">Split over\n"
			+ "</a> two lines: not an entry, and the later ones stay\n"
			+ "<a href=\"c.html\">Chapter</a>\n"
			+ "  <a href=\"d.html\">Detail</a>\n"
			+ "</applet>\n"
			+ "<a href=\"after.html\">After</a>\n" );
		page.close();
		start( "NAME", "toc" );
		assertEquals( "1 Start;2 B page;0 Chapter;1 Detail;", tree() );
		clickRow( 0 );
		clickRow( 1 );
		clickRow( 2 );
		// Anchors without a target are expected to open in _top, while parameter entries default
		// to _blank.
		assertEquals( Arrays.asList( doc( "a.html", "_top" ), doc( "b.html", "main" ), doc( "c.html", "_top" ) ), shown );
	}

	@Test public void clicksOpenAndCloseEntriesWithChildren() throws Exception
	{
		start( "TEXT0", "Alpha", "URL0", "a.html", "TEXT1", "Beta", "URL1", "b.html", "INDENT1", "1",
			"TEXT2", "Gamma", "URL2", "c.html", "INDENT2", "0" );
		clickRow( 1 );	// Beta is hidden: Gamma stands in the second row
		clickRow( 0 );	// opens Alpha
		clickRow( 1 );
		clickRow( 0 );	// closes Alpha
		clickRow( 1 );
		// After Alpha closes only two rows remain, so this click records nothing and shown keeps
		// five entries.
		clickRow( 2 );
		assertEquals( Arrays.asList( doc( "c.html", "_blank" ), doc( "a.html", "_blank" ), doc( "b.html", "_blank" ),
			doc( "a.html", "_blank" ), doc( "c.html", "_blank" ) ), shown );
	}

	@Test public void aClickShowsTheDocumentInItsFrame() throws Exception
	{
		start( "TEXT0", "Home", "URL0", "home.html", "TEXT1", "Guide", "URL1", "guide.html", "FRAME1", "right" );
		clickRow( 0 );
		clickRow( 1 );
		assertEquals( Arrays.asList( doc( "home.html", "_blank" ), doc( "guide.html", "right" ) ), shown );
	}

	@Test public void parametersSetTheLook() throws Exception
	{
		start( "BGCOLOR", "FFFF00", "COLOR", "0000FF", "ICON", "none", "SIZE", "24",
			"TEXT0", "Home", "URL0", "home.html", "TEXT1", "Guide", "URL1", "guide.html" );
		BufferedImage screen = paint( applet.contents );
		// A corner far from any row shows the background colour.
		assertEquals( 0xFFFF00, rgb( screen, 190, 150 ) );
		assertEquals( 0xFFFF00, rgb( screen, 12, 36 ) );	// no icon
		// Rows are 24 pixels high here and the first starts at y 24, so the caption text must show
		// blue somewhere in x 26 to 125, y 24 to 47.
		assertTrue( has( screen, 0x0000FF, 26, 24, 100, 24 ) );
		click( applet.contents, 40, 60 );	// the second row of 24 pixels
		assertEquals( Arrays.asList( doc( "guide.html", "_blank" ) ), shown );
	}

	@Test public void badColoursFallBackAndIconNamesPickTheSet() throws Exception
	{
		start( "BGCOLOR", "yellow", "COLOR", "blue", "ICON", "book", "TEXT0", "Home" );
		BufferedImage screen = paint( applet.contents );
		// Colour names that are not hex fall back to a white background and black text.
		assertEquals( 0xFFFFFF, rgb( screen, 190, 150 ) );
		assertTrue( has( screen, 0x000000, 18, 16, 60, 16 ) );
		assertEquals( 0x000000, rgb( screen, 8, 24 ) );	// the built-in icon
		// "book" is expected to set icon type 2.
		assertEquals( 2, iconType() );
		// "JAVATIC" and "Simple" match despite their case, and an unknown name gets the same type
		// as "Simple".
		String[] names = { "windows", "JAVATIC", "Simple", "unknown" };
		byte[] types = { 1, 3, 4, 4 };
		for( int i = 0 ; i < names.length ; i++ )
		{
			params.put( "ICON", names[i] );
			// No arguments: only ICON changed, and a new applet reads it afresh.
			start();
			assertEquals( names[i], types[i], iconType() );
		}
	}

	@Test public void iconImagesReplaceTheBuiltInIcons() throws Exception
	{
		// Resolved against docBase to match the URL the applet passes to getImage.
		images.put( new URL( docBase, "img/open.png" ).toString(), solid( 0x00FF00 ) );
		images.put( new URL( docBase, "img/close.png" ).toString(), solid( 0xFF0000 ) );
		images.put( new URL( docBase, "img/leaf.png" ).toString(), solid( 0x0000FF ) );
		start( "ICON_OPEN", "img/open.png", "ICON_CLOSE", "img/close.png", "ICON_NORMAL", "img/leaf.png", "ICON", "book",
			"TEXT0", "Guide", "TEXT1", "Install", "INDENT1", "1", "TEXT2", "Home", "INDENT2", "0" );
		BufferedImage screen = paint( applet.contents );
		// Guide has a child, so it shows the closed image; Home is a leaf.
		assertEquals( 0xFF0000, rgb( screen, 8, 24 ) );
		assertEquals( 0x0000FF, rgb( screen, 8, 40 ) );
		clickRow( 0 );
		screen = paint( applet.contents );
		assertEquals( 0x00FF00, rgb( screen, 8, 24 ) );
		// Install is indented one level, so its leaf icon moves 16 pixels right, from x 8 to x 24.
		assertEquals( 0x0000FF, rgb( screen, 24, 40 ) );
		// with one image missing the built-in icons stay
		params.remove( "ICON_NORMAL" );
		start();
		// With ICON_NORMAL unset, none of the three images is used and the built-in icon shows
		// black.
		assertEquals( 0x000000, rgb( paint( applet.contents ), 8, 24 ) );
	}

	@Test public void sizeSetsTheCaptionFont() throws Exception
	{
		start( "SIZE", "10", "TEXT0", "Contents and index", "URL0", "toc.html" );
		paint( applet.contents );
		assertEquals( 10, applet.contents.getFont().getSize() );
		// Assumes the caption font is plain Serif at SIZE.
		int width = applet.contents.getFontMetrics( new Font( "Serif", Font.PLAIN, 10 ) ).stringWidth( "Contents and index" );
		// Captions begin at x 12; a click 3 pixels past the text records nothing.
		click( applet.contents, 12 + width + 3, 15 );	// past the caption
		click( applet.contents, 12 + width - 3, 15 );	// its last letter
		assertEquals( Arrays.asList( doc( "toc.html", "_blank" ) ), shown );
	}

	@Test public void otherCodeListensToTheTree() throws Exception
	{
		// Built without an applet, so events go only to the listeners added below.
		TreeContents tree = new TreeContents( (byte)6 );
		tree.setSize( 200, 160 );
		frame.add( tree );
		tree.addTitle( 0, "One" );
		tree.addTitle( 0, "Two" );
		Vector got = new Vector();
		tree.addActionListener( e -> got.addElement( e.getActionCommand() ) );
		// The expected output has no "replaced", so a second addMouseListener replaces this one.
		tree.addMouseListener( new MouseAdapter(){ public void mouseClicked( MouseEvent e ){ got.addElement( "replaced" ); } } );
		tree.addMouseListener( new MouseAdapter(){ public void mouseClicked( MouseEvent e ){ got.addElement( "click " + e.getY() ); } } );
		tree.addMouseMotionListener( new MouseMotionAdapter(){ public void mouseMoved( MouseEvent e ){ got.addElement( "moved" ); } } );
		tree.setFont( new Font( "Serif", Font.PLAIN, 30 ) );
		paint( tree );
		// Rows are 30 pixels high and start at y 30, so y 70 hits the second row and fires an
		// action whose command is the caption.
		dispatch( tree, MouseEvent.MOUSE_CLICKED, 40, 70 );	// Two, in the second row of 30 pixels
		// Below every row: only the mouse listener hears this.
		dispatch( tree, MouseEvent.MOUSE_CLICKED, 40, 150 );
		dispatch( tree, MouseEvent.MOUSE_MOVED, 40, 150 );
		// The remove methods take no argument; afterwards the last two events reach no one.
		tree.removeActionListener();
		tree.removeMouseListener();
		tree.removeMouseMotionListener();
		dispatch( tree, MouseEvent.MOUSE_CLICKED, 40, 70 );
		dispatch( tree, MouseEvent.MOUSE_MOVED, 40, 70 );
		assertEquals( "[Two, click 70, click 150, moved]", got.toString() );
	}

	// Adds the parameters, then starts a new applet in the frame as its host does.
	void start( String... keysAndValues ) throws Exception
	{
		// Reads keys and values in pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for( int i = 0 ; i < keysAndValues.length ; i += 2 )
		{
			params.put( keysAndValues[i], keysAndValues[i + 1] );
		}
		applet = new ContentsApplet();
		// The stub must be set before init, or getParameter has no source.
		applet.setStub( this );
		applet.setSize( 200, 160 );
		frame.add( applet );
		// Waits until init finishes on the event thread, so the assertions see the built tree.
		EventQueue.invokeAndWait( applet::init );
	}

	String tree()
	{
		StringBuffer sb = new StringBuffer();
		// Reads m_vect, n and caption directly, which works because this test sits in the same
		// default package.
		for( Enumeration e = applet.contents.m_vect.elements() ; e.hasMoreElements() ; )
		{
			TreeContents.TreeContentsData data = (TreeContents.TreeContentsData)e.nextElement();
			sb.append( data.n + " " + data.caption + ";" );
		}
		return sb.toString();
	}

	String doc( String href, String target ) throws Exception
	{
		return new URL( docBase, href ) + " " + target;
	}

	// Paints the tree as the screen shows it, then clicks a row of 16 pixels.
	void clickRow( int row ) throws Exception
	{
		paint( applet.contents );
		// Aims at mid-row for 16-pixel rows starting at y 16, e.g. row 2 gives y 56, inside 48 to
		// 63.
		click( applet.contents, 40, 16 * row + 24 );
	}

	static BufferedImage paint( TreeContents tree ) throws Exception
	{
		// Same 200 by 160 size as the applet, so pixel positions match its layout.
		BufferedImage screen = new BufferedImage( 200, 160, BufferedImage.TYPE_INT_RGB );
		EventQueue.invokeAndWait( () -> tree.paint( screen.getGraphics() ) );
		return screen;
	}

	static void click( TreeContents tree, int x, int y ) throws Exception
	{
		dispatch( tree, MouseEvent.MOUSE_CLICKED, x, y );
	}

	static void dispatch( TreeContents tree, int id, int x, int y ) throws Exception
	{
		// Modifiers 0, click count 1, no popup; dispatchEvent hands the event to the tree's
		// registered listeners.
		EventQueue.invokeAndWait( () -> tree.dispatchEvent( new MouseEvent( tree, id, 0, 0, x, y, 1, false ) ) );
	}

	static int rgb( BufferedImage screen, int x, int y )
	{
		// Drops the alpha byte so results compare with plain 0xRRGGBB values.
		return screen.getRGB( x, y ) & 0xFFFFFF;
	}

	static boolean has( BufferedImage screen, int rgb, int x, int y, int width, int height )
	{
		// Returns true at the first matching pixel in the rectangle x to x+width-1, y to
		// y+height-1.
		for( int i = x ; i < x + width ; i++ )
			for( int j = y ; j < y + height ; j++ )
				if( rgb( screen, i, j ) == rgb ) return true;
		return false;
	}

	static Image solid( int rgb )
	{
		// An 8 by 8 block of one colour, so any pixel the icon covers reads that colour.
		BufferedImage img = new BufferedImage( 8, 8, BufferedImage.TYPE_INT_RGB );
		Graphics g = img.getGraphics();
		g.setColor( new java.awt.Color( rgb ) );
		g.fillRect( 0, 0, 8, 8 );
		return img;
	}

	byte iconType() throws Exception
	{
		// setAccessible lets the test read the field whatever its access modifier.
		Field type = TreeContents.class.getDeclaredField( "m_nIconType" );
		type.setAccessible( true );
		return type.getByte( applet.contents );
	}

	// AppletStub and AppletContext
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return docBase; }
	public URL getCodeBase() { return docBase; }
	/**
	 * Returns null for any key never put, which the applet sees as an unset parameter.
	 */
	public String getParameter( String name ) { return (String)params.get( name ); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize( int width, int height ) {}
	public AudioClip getAudioClip( URL url ) { return null; }
	/**
	 * Returns null for any URL not stored in images.
	 */
	public Image getImage( URL url ) { return (Image)images.get( url.toString() ); }
	public Applet getApplet( String name ) { return null; }
	public Enumeration getApplets() { return null; }
	/**
	 * The one-argument form is recorded with target _self.
	 */
	public void showDocument( URL url ) { showDocument( url, "_self" ); }
	public void showDocument( URL url, String target ) { shown.addElement( url + " " + target ); }
	public void showStatus( String status ) {}
	public void setStream( String key, InputStream stream ) {}
	public InputStream getStream( String key ) { return null; }
	public Iterator getStreamKeys() { return null; }
}
