/*
 * Builds a clickable contents tree inside an applet and opens the linked page when an entry is
 * chosen. init creates the TreeContents, registers itself as its listener, and then initParam sets
 * colours, icons and font size and loads the entries. Entries come either from numbered
 * TEXTn/URLn/FRAMEn/INDENTn parameters or, when NAME is set, from the anchors in the hosting HTML
 * page. Each entry goes into urlDataList in the same order it is added to the tree, and
 * actionPerformed finds it again by matching the caption.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public class ContentsApplet extends Applet 
	implements ActionListener{
	TreeContents contents ;
    Vector urlDataList ;
	/**
	 * Link data for one tree entry; actionPerformed looks it up by caption, so captions act as
	 * keys.
	 */
	class URLData{
		String caption ;
		String frame ;
		URL url ;
		int nIndent ;
		URLData(String caption , String frame , URL url , int nIndent){
			this.caption = caption ;			
			this.frame = frame ;
			this.url = url ;
			this.nIndent = nIndent ;			
		}
	}

	public void init(){
		// A null layout means the setBounds call below alone decides where the tree is drawn.
		setLayout(null);
		//URI情報保存Vector
		urlDataList = new Vector(10,2) ;
		contents = new TreeContents();
		contents.addActionListener(this);
        //パラメータ初期化
        initParam();
        add(contents);
        contents.setBounds(0 , 0 , getSize().width , getSize().height);
        contents.repaint();
	}

	/**
	 * パラメータの設定をします
	 */
	private void initParam(){
		// 背景色
		Color c ;
		try{
			// The value is read as hex, so "FF0000" gives red; a missing parameter makes parseInt
			// throw, and white is used.
			c = new Color(Integer.parseInt(getParameter("BGCOLOR") , 16)) ;
		}catch(Exception e){
			c = Color.white ;
		}
		contents.setBackGroundColor(c);
		// 文字色
		try{                   
			c = new Color(Integer.parseInt(getParameter("COLOR") , 16)) ;
		}catch(Exception e){
			c = Color.black ;
		}
		contents.setFontColor(c);
		//アイコン
		try{
			// A missing ICON makes toUpperCase throw, which is caught; unknown names also leave
			// the tree's own icon type unchanged.
			String strIconType = getParameter("ICON").toUpperCase()  ;
			if( strIconType.equals("WINDOWS")){
				contents.setIconType((byte) 1);
			}else if ( strIconType.equals("JAVATIC") ){
				contents.setIconType((byte) 3);
			}else if ( strIconType.equals("BOOK") ){
				contents.setIconType((byte) 2);
			}else if ( strIconType.equals("SIMPLE") ){
				contents.setIconType((byte) 4);
			}else if ( strIconType.equals("NONE") ){
			    contents.setIconType((byte) 6);
			}
		}catch(Exception e){
		}
		//イメージアイコン
		try{
			Image open = getImage(getDocumentBase() , getParameter("ICON_OPEN"));
		    Image close = getImage(getDocumentBase() , getParameter("ICON_CLOSE"));
            Image normal = getImage(getDocumentBase() , getParameter("ICON_NORMAL"));
            if( open != null && close != null && normal != null){
                contents.changeImage( open  , close  , normal  );
            }
        }catch(Exception e){
		}

		//フォントサイズ
		int nFontSize ;
		try{
			nFontSize = Integer.parseInt(getParameter("SIZE") , 10);
		}catch(Exception e){
			nFontSize = 16 ;
		}
		contents.setFontSize(nFontSize);

		// NAME switches to reading anchors from the page itself, and the numbered parameters are
		// then ignored.
		if( getParameter("NAME") != null){
			//ExistAppletMode
			initParam(getDocumentBase());
			return ;		
		}
		String frame = "_blank" ;
		String caption ;
		URL url ;
		int nIndent = 0 ;
		String s ;
		int i;
		// Reading stops at the first missing TEXTi, so the indices must run without gaps from 0.
		for( i = 0 ; ; i ++){
			try{
				caption = getParameter("TEXT" + i) ;
				if( caption == null) break ;
			}catch(Exception e){
				break ;
			}
			try{
				// The URL is resolved against the document base; a missing or bad URL gives null,
				// and the entry is shown but opens nothing.
				url = new URL(getDocumentBase() , getParameter("URL" + i)) ;
			}catch(Exception e1){
				url = null ;
			}
			//指定がなければ直前のフレームを引き継ぐ
			try{
				s = getParameter("FRAME" + i) ;
				if( s != null) frame = s ;
			}catch(Exception e){
			}
			//指定がなければ直前のインデントを引き継ぐ
			try{
				// If the value is missing or not a number, the previous indent is kept: INDENT0=0,
				// INDENT1=1 and no INDENT2 give entry 2 an indent of 1.
				nIndent = Integer.parseInt(getParameter("INDENT" + i) , 10 );
			}catch(Exception e){
			}
			URLData data = new URLData(caption , frame , url , nIndent);
			urlDataList.addElement(data);			
			contents.addTitle(nIndent , caption);

		}
	}

////////////////////////////////////////////////////////////////////////////////
//  既存のHTMLファイルの<A>を使用して初期化する場合の処理
////////////////////////////////////////////////////////////////////////////////
	private void initParam(URL u){
		BufferedReader in = null ;
		try{
			in = new BufferedReader(
			                       new InputStreamReader (
								       u.openStream()));
			String s = null ;
			// クラス名を取得
			String clsname = this.getClass().getName();
			// At most 20 tags per line are examined, because token stops at this array's size.
			String[] sResult = new String[20] ;
			int i , j , k  ;                                       //汎用
			int nToken ;												//行内のトークン数
			// Leading spaces before the previous anchor; comparing against it moves nLevel by
			// exactly one step, however large the difference is.
			int nWS = 0 ;												//最初の空白量
			int nLevel = 0 ;											//インデントレベル
			boolean get_data = false ;									//Aの中のデータかどうか取得期
			boolean codeok = false ;									//CODE指定チェック用
			boolean nameok = false ;									//name指定チェック用

			String name ;
			if(( name = getParameter("NAME")) == null){
				System.out.println("<applet>タグ内に[NAME=???]を指定してください");
				return ;
			}
			while(true){
				s = in.readLine();											//一行読み込む 
				if( s == null ){
					break ;
				}
				nToken = token( s , sResult , 20) ;							//トークン発生
				URL url = null ;
				String caption = null;										//Aの中の表示文字列
				String frame = null ;
				int nCaptionLevel = 0 ;										//the level where the A closed
				int nAnchor = 0 ;											//<A>のトークン位置
				for ( k = 0 ; k < nToken ; k ++){						//トークン分だけループ
					StringTokenizer st  ;									//全部大文字でくる
					StringTokenizer st2 ;									//大文字小文字関係なくくる
					String s1 = sResult[k].trim().replace('\t' , ' ');
					String ss = s1.toUpperCase() ;
					String tag ;
					String key ;
					String value ;

					// st is upper-cased for matching keys and st2 keeps the original case for
					// values; both split the same text on spaces, so their tokens stay aligned.
					st  = new StringTokenizer( ss , " ");
					st2 = new StringTokenizer( s1 , " ");
		            try{   
						tag = st.nextToken();
						st2.nextToken();
						}catch( Exception e ){
						continue ;
					}
					if (get_data){
						if ( tag.equals("/APPLET")){					//終了要因
							get_data = false ;
						}else if ( tag.equals("UL") || tag.equals("OL")){
							nLevel ++ ;
						}else if( tag.equals("/UL") || tag.equals("/OL")){
							nLevel = Math.max(nLevel -1 , 0);
						}else if( tag.equals("A")){
							//アンカー
							nAnchor = k ;
							j = 0 ;
							for( i = 0 ; i <= k ; i ++){
								j = s.indexOf('<' , j) ;
							}
							String s2 = s.substring(0 , j);
							//タグ前の空白を数える
							s2 = s2.replace('\t' , ' ');
							s2 = s2.replace('\u3000' , ' ');
						
							i = 0 ;
							j = 0 ;
							while( true){
								try{
									if( s2.charAt(j) == ' '){
										i++ ;
									}
									j++ ;
								}catch( Exception e){
									break ;
								}
							}
							// With nWS=4, an anchor indented by 8 raises the level to nLevel+1,
							// and one indented by 2 lowers it by one, but never below 0.
							if( nWS > i ){
								nLevel = Math.max(nLevel - 1, 0) ;
							}else if( nWS < i ){
								nLevel ++ ;
							}
							nWS = i ;
							while( st.hasMoreTokens()){
								try{
									key = st.nextToken();
									value = st2.nextToken();
									if( key.indexOf("HREF") >= 0){
										//URLを作成
										String ss1 = value.substring(value.indexOf("=") + 1);
										ss1 = ss1.replace('"' , ' ');
										ss1 = ss1.trim();
										if( ss1 == null || ss1.length() == 0){
											url = null  ;
										}else{
											url = new URL ( getDocumentBase() , ss1 );
										}
									}else if( key.indexOf("TARGET") >= 0){
										frame = value.substring(value.indexOf("=") + 1);
										frame = frame.replace('"' , ' ');
										frame = frame.trim();
									}

								}catch( Exception e){
									break ;
								}
							}
						}else if( tag.equals("/A")){
							// getCaption gives null when the anchor opened on an earlier line.
							caption = getCaption(s , nAnchor  , k);
							if( caption != null) caption = deleteTag(caption);
							// The level is taken when the anchor closes, so list tags earlier on
							// the same line already count.
							nCaptionLevel = nLevel ;
						}
						
					}else{
						// Anchors are collected only after an APPLET tag whose CODE equals this
						// class's name and whose NAME equals the NAME parameter.
						// CODE="ContentsApplet.class" does not match "ContentsApplet".
						if ( tag.equals("APPLET")){					//開始要因
							
							//指定したアプレットか？
							while( st.hasMoreTokens()){
								try{
									key = st.nextToken();
									value = st2.nextToken();
									if( key.indexOf("CODE") >= 0){
										String ss1 = value.substring(value.indexOf("=") + 1);
										ss1 = ss1.replace('"' , ' ');
										ss1 = ss1.trim();
										if( ss1.equals(clsname)){	//クラス確認
											codeok = true ;
										}
									}else if( key.indexOf("NAME") >= 0){
										String ss1 = value.substring(value.indexOf("=") + 1);
										ss1 = ss1.replace('"' , ' ');
										ss1 = ss1.trim();
										if( ss1.equals(name)){
											nameok = true ;
										}
									}
								}catch(Exception e){
									break ;
								}
							}
							if(codeok && nameok){
								get_data = true ;
								nameok = false ;
								codeok = false ;
							}
							//チェック用フラグ初期化
							if(!get_data){
								nameok = false ;
								codeok = false ;
							}
						}
					}
				}
				// caption is reset for each line and overwritten by each /A, so a line adds at
				// most one entry: the last anchor closed on it.
				if (caption != null ){
					URLData data = new URLData(caption , frame , url , nCaptionLevel);
					urlDataList.addElement(data);
					contents.addTitle(nCaptionLevel , caption);	
				}
			}
		}catch(Exception e){
		}finally{
			// Any exception from close is swallowed, including when the stream never opened and in
			// is still null.
			try{
				in.close();
			}catch(Exception e){
			}
		}
		
	}
	//半角の<>をtokenとする
	//String str :読み込まれた文字列
	//String s_list[] : 保存先
	//int nMaxSplit :保存先配列の数
	private int token( String str , String s_list[] , int nMaxSplit){
		// Stores the text between each '<' and the next '>', without the brackets: "<li><a
		// href=x>Top</a>" gives "li", "a href=x" and "/a". A '<' with no later '>' is skipped.
		int n = 0 ;
		int k,l ;
		int len = str.length() ;
		char[] ch = new char[len];
		str.getChars(0 , len , ch , 0 );
		for( k = 0 ; k < len ; k++){
			if (ch[k] == '<'){
				for( l = k + 1; l < len ; l++){
					if( ch[l] == '>'){
						s_list[n] = new String(ch , k + 1, l -k -1);
						n++;
						if( n >= nMaxSplit)return n ;
						k = l ;
						break ;
					}
				}
			}
		}
		return n ;
	}
    private String getCaption( String str , int n1 , int n2){
		if( n1 < 0 || n2 < 0 || n1 >= n2){
			return null ;
		}
		// s1 ends as the position of the (n1+1)th '>', and s2 as the position of the (n2+1)th '<'.
		// For "<li><a href=x>Top</a>" with n1=1 and n2=2, these bracket "Top".
		int s1 = 0 , s2 = -1, i ;
		for( i = 0; i <= n1 ; i ++){
			s1 = str.indexOf('>' , s1 + 1 );
		}
		for( i = 0 ; i <= n2 ; i ++){
			s2 = str.indexOf('<' , s2 + 1);
		}
		// Fewer brackets than the token indices need make indexOf return -1, and then null is
		// returned.
		if( s1 < 0 || s2 <= 0){
			return null ;
		}

		return str.substring(s1 + 1 , s2);

	}
	
	//    不要なtagを削除
	private String deleteTag(String s ){
		boolean flg = false ;
		StringBuffer sb = new StringBuffer(s.length());
		try{
			// The loop ends when charAt throws past the end; characters are copied only while
			// outside a <...> pair.
			for ( int k = 0 ;; k ++){
				if (s.charAt(k) == '<'){
					flg = true ;
				}
				if (flg == false){
					sb.append(s.charAt(k));
				}
				if( s.charAt(k) == '>'){
					flg = false ;
				}
			}
		}catch(Exception e){
		}
		s =  sb.toString();
		// Calls itself again on the result whenever any '<' remains.
		if( s.indexOf('<') < 0){
			return s ;
		}
		return deleteTag(s);
	}


	public void actionPerformed(ActionEvent e){
		int i ;
		URLData data ;
		int nSize = urlDataList.size();
		// Every entry with a matching caption is opened, so duplicate captions open several pages.
		for( i = 0 ; i < nSize ; i ++){
			data = (URLData)urlDataList.elementAt(i);
			if( data.caption.equals(e.getActionCommand())){
				if( data.frame == null){
					// A null frame, possible only for anchors without TARGET, is stored back as
					// "_top".
					data.frame = "_top" ;
				}
				if( data.url != null){
					getAppletContext().showDocument(data.url , data.frame);
				}
			}
		}

	}
}
