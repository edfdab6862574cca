/*
 * Draws a collapsible outline of captioned entries on an AWT canvas, each indented by its level
 * and marked by an icon for closed, opened or leaf state. addTitle appends entries in tree order
 * and marks the previous entry as a parent when the new one is deeper. paint lays out every
 * visible row into an off-screen image, records each row's hit rectangle and skips rows under a
 * closed parent. mouseClicked looks up the rectangle under the point, toggles that parent and
 * sends an ActionEvent carrying the caption. Mouse events are forwarded to single external
 * listeners, and the icon images are static arrays shared by all instances.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

public class TreeContents extends java.awt.Canvas
	implements java.awt.event.MouseListener,
		   java.awt.event.MouseMotionListener 
{
	/**
	 * paint uses this as the row height, the indent per level and the icon size, and setFont keeps
	 * it equal to the font's size.
	 */
	protected int m_nFontSize = 16;

	/**
	 * Entries in display order; nesting is inferred only from the levels of neighbouring entries.
	 */
	protected java.util.Vector m_vect = null;

	protected java.awt.Font m_fnt = null;

	protected java.awt.FontMetrics m_fm = null;

	private java.awt.event.ActionListener m_ActionListener;
	private java.awt.event.MouseListener  m_MouseListener;
	private java.awt.event.MouseMotionListener m_MouseMotionListener;

	private java.awt.Color m_clrBack = null;
	private java.awt.Color m_clrFont = null;

	/**
	 * paint maps 1 to windows, 2 to book, 3 to javatic, 4 to simple, 5 to user icons and 6 to no
	 * icon; any other value falls back to book.
	 */
	private byte           m_nIconType;

	/**
	 * Created on the first paint at the canvas size at that moment, then reused.
	 */
	private java.awt.Image m_imgBuffer = null;

	private static boolean m_bIconCreated = false;

	private static Image[] m_imgJavatic = new Image[3];
	private static Image[] m_imgBook = new Image[3];
	private static Image[] m_imgWindows = new Image[3];
	private static Image[] m_imgSimple = new Image[3];
	/**
	 * Filled only by changeImage and null until then; being static, it is shared by every
	 * instance.
	 */
	private static Image[] m_imgUser = new Image[3];

	// pixel data of the built-in icons: closed, opened, no child
	// The artwork is not in these sources: each set is a blank placeholder (all zero) of the size
	// createIcon reads.
	private static final char[][] m_nBook = new char[3][16 * 16 * 3];
	private static final char[][] m_nJavatic = new char[3][14 * 14 * 3];
	private static final char[][] m_nWindows = new char[3][16 * 16 * 3];
	private static final char[][] m_nSimple = new char[3][11 * 11 * 3];

	/**
	 * The overridden addMouseListener and addMouseMotionListener only store an outside listener,
	 * so super's versions register this canvas with AWT.
	 */
	TreeContents(byte type)
	{
		super();

		m_nIconType = type;	

		super.addMouseListener( this );
		super.addMouseMotionListener( this );

		m_vect = new java.util.Vector( 10, 1 );
		m_fnt = new java.awt.Font( "Serif", java.awt.Font.PLAIN, m_nFontSize );

		m_clrBack = java.awt.Color.white;
		m_clrFont = java.awt.Color.black;
	}

	/**
	 * Without a type, the simple icon set (4) is used.
	 */
	TreeContents()
	{
		super();

		m_nIconType = 4;

		super.addMouseListener( this );
		super.addMouseMotionListener( this );

		m_vect = new java.util.Vector( 10, 1 );
		m_fnt = new java.awt.Font( "Serif", java.awt.Font.PLAIN, m_nFontSize );

		m_clrBack = java.awt.Color.white;
		m_clrFont = java.awt.Color.black;
	}

	/**
	 * For levels 0, 1, 1 the first entry becomes a parent when the second arrives (0 < 1), but the
	 * second does not when the third arrives (1 is not < 1). The last entry stays a leaf until
	 * another follows. Either way the previous entry starts closed.
	 */
	public void addTitle( int nLevel, String strCaption )
	{
		TreeContentsData Level = new TreeContentsData( nLevel, strCaption );

	
		try 
		{
			TreeContentsData PreLevel = (TreeContentsData)m_vect.lastElement(); 

			if( PreLevel.n < Level.n )
			{
				PreLevel.bHasChild = true;
				PreLevel.bOpened = false;
			}
			else
			{
				PreLevel.bHasChild = false; 
				PreLevel.bOpened = false;
			}
		} 
		catch (java.util.NoSuchElementException e) {}	
		
		m_vect.addElement( Level );
	}

	//////////////////////////////////////////////////////////////////////////
	// 扩展功能请修改以下函数

	private void createIcon()
	{
		try
		{
			m_imgJavatic[0] = createImage( 14, 14 );
			m_imgJavatic[1] = createImage( 14, 14 );
			m_imgJavatic[2] = createImage( 14, 14 );
			m_imgBook[0] = createImage( 16, 16 );
			m_imgBook[1] = createImage( 16, 16 );
			m_imgBook[2] = createImage( 16, 16 );
			m_imgWindows[0] = createImage( 16, 16 );
			m_imgWindows[1] = createImage( 16, 16 );
			m_imgWindows[2] = createImage( 16, 16 );
			m_imgSimple[0] = createImage( 11, 11 );
			m_imgSimple[1] = createImage( 11, 11 );
			m_imgSimple[2] = createImage( 11, 11 );

			createIcon( m_imgJavatic[0].getGraphics(), m_nJavatic[0], 14 );
			createIcon( m_imgJavatic[1].getGraphics(), m_nJavatic[1], 14 );
			createIcon( m_imgJavatic[2].getGraphics(), m_nJavatic[2], 14 );

			createIcon( m_imgWindows[0].getGraphics(), m_nWindows[0], 16 );
			createIcon( m_imgWindows[1].getGraphics(), m_nWindows[1], 16 );
			createIcon( m_imgWindows[2].getGraphics(), m_nWindows[2], 16 );

			createIcon( m_imgSimple[0].getGraphics(), m_nSimple[0], 11 );
			createIcon( m_imgSimple[1].getGraphics(), m_nSimple[1], 11 );
			createIcon( m_imgSimple[2].getGraphics(), m_nSimple[2], 11 );

			createIcon( m_imgBook[0].getGraphics(), m_nBook[0], 16 );
			createIcon( m_imgBook[1].getGraphics(), m_nBook[1], 16 );
			createIcon( m_imgBook[2].getGraphics(), m_nBook[2], 16 );
		}
		catch ( Exception ex )
		{
		}
	}

	/**
	 * Reads three values per pixel, row by row, so the array must hold iSize * iSize * 3 entries,
	 * e.g. 14 * 14 * 3 = 588 for the javatic set.
	 */
	private void createIcon( Graphics g, char[] icon, int iSize )
	{
		int i = 0;
		int x = 0, y = 0;
		char r = 0, gg = 0, b = 0;
		
		try
		{
			for ( y = 0; y < iSize; y++ )
			{
				for ( x = 0; x < iSize; x++ )
				{
					r = icon[i++];
					gg = icon[i++];
					b = icon[i++];
					// values of 256 and above mark transparent pixels
					if ( r < 256 && gg < 256 && b < 256 )
						g.setColor( new Color( r, gg, b ) );
					else
						g.setColor( m_clrBack );
					// A line whose ends are the same point plots one pixel.
					g.drawLine( x, y, x, y );
				}
			}
		}
		catch ( Exception ex )
		{
		}
	}
	//////////////////////////////////////////////////////////////////////////

	public void update( Graphics g )
	{
		// paint fills the whole buffer and copies it over, so the default clear before painting is
		// not needed.
		paint( g );
	}

	public void paint( Graphics g )
	{
		int n = 0;
		int x = 0;
		int y = 0;
		// -1 means no closed parent is hiding rows; otherwise it holds the level of the closed
		// parent whose deeper followers are skipped.
		int nLevel = -1;
	
		Image img = null;
		Dimension di = getSize();

		if ( m_imgBuffer == null )
		{
			m_imgBuffer = createImage( di.width, di.height );
		}
		Graphics gg = m_imgBuffer.getGraphics();

		gg.setColor( m_clrBack );
		gg.fillRect( 0, 0, di.width, di.height );

		// setFont clears the metrics, so they are recomputed here for the new font.
		if ( m_fm == null )
		{
			//
			// 第一次要初始化
			//
			m_fm = gg.getFontMetrics( m_fnt );
		}

		if ( m_bIconCreated == false )
		{
			//
			// 只初始化一次
			//
			createIcon();
		}

		x = m_nFontSize;
		y = m_nFontSize;
		
		TreeContentsData Level;

		int size = m_vect.size();
		
		gg.setFont( m_fnt );
		
		for( int i = 0 ; i < size ; i++ )
		{
			Level = (TreeContentsData)m_vect.elementAt( i );

			// A hidden row gets an empty rectangle, which contains no point, so mouseClicked
			// cannot hit it.
			if ( nLevel >= 0 && nLevel < Level.n )
			{
				Level.rect.x = 0;
				Level.rect.y = 0;
				Level.rect.width = 0;
				Level.rect.height = 0;
				continue;
			}

			// With font size 16, a level 2 entry in the third visible row is placed at x = 32, y =
			// 16 + 2 * 16 = 48, with a height of 16 and a width of its caption plus 18.
			Level.rect.x = Level.n * x;
			Level.rect.y = y;
			Level.rect.width = m_fm.stringWidth( Level.caption ) + m_nFontSize + 2 ;
			Level.rect.height = m_nFontSize ;
			
			if( Level.bHasChild && Level.bOpened )
			{   
				//
				// 根据具有子节点确定图标
				//
				n = 1;
				// An opened parent clears the hiding level so its children are drawn.
				nLevel = -1;
			}
			else if( Level.bHasChild )
			{
				n = 0;
				// A closed parent hides the following entries until one with a level not deeper
				// than its own.
				nLevel = Level.n;
			}
			else
			{
				n = 2;
				nLevel = -1;
			}

			switch( m_nIconType )
			{
			case 1: // windows
				img = m_imgWindows[n];
				break;
			case 2: // book
				img = m_imgBook[n];
				break;
			case 3: // javatic
				img = m_imgJavatic[n];
				break;
			case 4: // simple
				img = m_imgSimple[n];
				break;
			case 5: // user defined
				img = m_imgUser[n];
				break;
			case 6: // none
				img = null;
				break;
			default:
				img = m_imgBook[n];
				break;
			}

			gg.setColor( m_clrFont );
			gg.setFont( m_fnt );
			if ( img != null )
			{
				gg.drawImage( img, Level.rect.x, Level.rect.y, m_nFontSize, m_nFontSize, this );
			}
			// The baseline sits one ascent below the row top, and the caption starts after the
			// icon plus a 2-pixel gap.
			gg.drawString( Level.caption, Level.rect.x + 2 + m_nFontSize, Level.rect.y + m_fm.getAscent() );

			// Only visible rows advance y, so hidden rows leave no gaps.
			y += m_nFontSize;
		}
		
		g.drawImage( m_imgBuffer, 0, 0, this );
	}

	public void mousePressed( java.awt.event.MouseEvent e )
	{
		if( m_MouseListener != null )
		{
			m_MouseListener.mousePressed( e );
		}
	}

	public void mouseReleased( java.awt.event.MouseEvent e )
	{
		if( m_MouseListener != null )
		{
			m_MouseListener.mouseReleased( e );
		}
	}

	public void mouseExited( java.awt.event.MouseEvent e )
	{
		if( m_MouseListener != null )
		{
			m_MouseListener.mouseExited( e );
		}
	}

	public void mouseEntered( java.awt.event.MouseEvent e )
	{
		if( m_MouseListener != null )
		{
			m_MouseListener.mouseEntered( e );
		}
	}

	public void mouseDragged( java.awt.event.MouseEvent e )
	{
		if( m_MouseMotionListener != null )
		{
			m_MouseMotionListener.mouseDragged( e );
		}
	}

	public void mouseMoved( java.awt.event.MouseEvent e )
	{
		if( m_MouseMotionListener != null )
		{
			m_MouseMotionListener.mouseMoved( e );
		}
	}

	public void mouseClicked( java.awt.event.MouseEvent e )
	{
		TreeContentsData Level;
		int i = 0;
		int size = m_vect.size();

		java.awt.Point p = e.getPoint();

		// Rectangles come from the last paint, so before any paint nothing is hit; the first match
		// wins.
		for( ; i < size ; i++ )
		{
			Level = (TreeContentsData)m_vect.elementAt( i );
		
			if( Level.rect.contains( p ) )
			{
				if( Level.bHasChild )
				{
					Level.bOpened = !(Level.bOpened);
				
					//
					// 重新显示
					//
					repaint();	
				}

				// Leaves and parents alike fire the event, with the caption as its command string.
				if( m_ActionListener != null )
				{
					//
					// 发送Fire事件
					//
					java.awt.event.ActionEvent event =
						new java.awt.event.ActionEvent( this, 0, Level.caption );
					m_ActionListener.actionPerformed( event );
				}
					
				break;
			}
		}
			
		// Forwarded whether or not an entry was hit.
		if( m_MouseListener != null )
		{
			m_MouseListener.mouseClicked( e );
		}
	}

	public void addActionListener( java.awt.event.ActionListener e )
	{
		// Holds one listener; a second call replaces the first.
		m_ActionListener = e ;
	}

	public void addMouseListener( java.awt.event.MouseListener e )
	{
		m_MouseListener = e;
	}

	public void addMouseMotionListener( java.awt.event.MouseMotionListener e )
	{
		m_MouseMotionListener = e;
	}

	public void removeActionListener()
	{
		m_ActionListener = null ;
	}

	public void removeMouseListener()
	{
		m_MouseListener = null;
	}

	public void removeMouseMotionListener()
	{
		m_MouseMotionListener = null;
	}

	public void changeImage( Image open, Image close, Image nochild )
	{
		// The closed icon goes to index 0 and the open icon to 1, matching the index that paint
		// picks; this canvas also switches to the user set.
		m_imgUser[0] = close;
		m_imgUser[1] = open;
		m_imgUser[2] = nochild;

		m_nIconType = 5;
		//
		// 重新显示
		//
		repaint();
	}

	public void setFont( java.awt.Font font )
	{
		m_fnt = font;
		// A null font keeps the old size.
		if ( font != null )
		{
			m_nFontSize = font.getSize();
		}
		m_fm = null;
		
		//
		// 重新显示
		//
		repaint();
	}

	public java.awt.Font getFont()
	{
		return m_fnt;
	}

	public int getFontSize() 
	{
		return m_nFontSize;
	}

	public void setFontSize( int size )
	{
		// setFont changes the font, m_nFontSize and the metrics together, and repaints.
		setFont( new java.awt.Font( m_fnt.getName(), m_fnt.getStyle(), size ) );
	}

	public void setBackGroundColor( Color c )
	{
		m_clrBack = c;
		//
		// 要刷
		// 才能清楚绘制区
		//

		createIcon();
		repaint();
	}

	public Color getBackGroundColor()
	{
		return m_clrBack;
	}

	public void setFontColor( Color c )
	{
		m_clrFont = c;
		repaint();
	}

	public Color getFontColor()
	{
		return m_clrFont;
	}

	public void setIconType( byte b )
	{
		// Takes effect on the next repaint.
		m_nIconType = b;
	}

	/**
	 * One outline entry: its level, its caption, the rectangle set by paint for hit tests, and its
	 * parent and open flags, which addTitle and mouseClicked maintain.
	 */
	class TreeContentsData
	{
		public int n;
		public String caption;
		public Rectangle rect;
		public boolean bHasChild;
		public boolean bOpened;

		TreeContentsData( int n, String caption )
		{
			this.n = n;
			this.caption = caption;
			rect = new Rectangle();
			bHasChild = false;
			bOpened = false;
		}
	}
}
