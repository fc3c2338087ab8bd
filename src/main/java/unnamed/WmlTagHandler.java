/*
 * Renders a WML deck into a WebPage from parser callbacks: loadDocument sets styles and parses the
 * stream, and startTag, onText and endTag react to each tag's numeric key. A card is rendered when
 * no card was requested or its id matches sNewCard. cardIndex is 1 inside such a card and -1
 * otherwise, and most handlers do nothing outside it unless a template is open. nEleId carries the
 * action opened by anchor, do or onevent to the nested go, setvar, postfield, img and input.
 * Select and option data is gathered between start and end tags, and input and select values end
 * up in WebPage.pageRegistry.
 */
package unnamed;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public final class WmlTagHandler extends TagHandler
{
  /**
   * 1 while inside a rendered card, -1 otherwise; set by the card start tag and reset by the card
   * end tag.
   */
  private int cardIndex = -1;
  /**
   * Timer value divided by 10 by parseTimeout; stays -1 when no valid timer was seen.
   */
  public long duration = -1;
  
  // Options seen in the current select
  private int itemCount = 0;
  
  /**
   * True between anchor start and end; text then becomes sTagLabel instead of page text, and go
   * may run outside a card.
   */
  private boolean bStartATag = false;
  private String sTagLabel  = null;
  /**
   * Action id from page.addAction for the open anchor, do or onevent; anchor end, do end and an
   * onevent that becomes a card event set it back to 0.
   */
  private int nEleId = 0;
  
  /**
   * Card id passed to loadDocument; null lets every card render.
   */
  private String sNewCard = null;
  
  // Set while inside a template
  private Object pendingToken = null;
  /**
   * state 1 marks a refresh inside this onevent, which makes setvar write to pageRegistry.
   */
  private WmlEvent eventChecked = null; // current onevent
  /**
   * Names and values from inputs and selects of the rendered card, published by flushDeferred at
   * card end.
   */
  private Hashtable deferredVars = null;
  /**
   * iname to ivalue pairs recorded by beginSelect.
   */
  private Hashtable selectDefaults = null;
  /**
   * Card timer and enter events plus completed onevent events, gathered only while cardIndex is 1.
   */
  public Vector events = null;
  private boolean inSelect = false;
  private String selectName = null;
  private String selectValue = null;
  private String optionName = null;
  private String optionValue = null;
  private boolean multiple = false;
  /**
   * One Object[4] per option: text, value bytes, onpick URL and the attached onevent, or null.
   */
  private Vector options = null;
  /**
   * True from an option start inside a select until that option's end tag; the pending* fields
   * hold its data.
   */
  private boolean hasPendingOption = false;
  private String pendingOptionValue = null;
  private String pendingOptionText = null;
  private String pendingText = null;
  private WmlEvent pendingEvent = null;
  private boolean hasDo = false;
  private String doLabel = null;
  
  // Text chunks allowed in a paragraph before a soft break
  private int maxChars = Integer.MAX_VALUE;
  
  /**
   * One int[1] per open p, counting text chunks since the paragraph last started; br compares the
   * top counter with maxChars.
   */
  private Stack blockStack = null;
  
  public WmlTagHandler( WebPage browser, CardContext param, Callback callback,
    PageLoader loader )
  {
    // The stylesheet is static, so only the first handler builds and parses it; later ones reuse
    // it.
    super( browser, param, callback, loader );
    
    if( cardStyle == null )
    {
      cardStyle = new StyleSheet();
      StringBuffer buffer = new StringBuffer();
      buffer.append( "*{line-height:1.2}" );
      buffer.append( "p {margin: 5px 0px}" );
      buffer.append( "strong, b {font-weight:bold}" );
      buffer.append( "u {text-decoration:underline}");
      buffer.append( "input,select,textarea {margin:2px 1px}" );
      cardStyle = new StyleSheet();
      cardStyle.parse( null, buffer.toString(), 0 );
    }
  }
  
  /**
   * Keys of the tags named in the trailing comments, passed with the stylesheet to applyStyles in
   * loadDocument.
   */
  private static int[] styleKeys = {
    117846, // wml
    3347973, // meta
    -1321546630, // template
    110364485, // timer
    3198432, // head
    3152, // br
    -905767035, // setvar
    2009099354 // postfield
  };
  /**
   * Assigned to tagKeys just before parsing.
   */
  private static int[] attrKeys = {
    3046160, // card
    112, // p
  };
  
  /**
   * UCAD tags accepted so far; reset does not clear it, so the limit spans documents.
   */
  private byte ucadCount = 0;
  
  /**
   * Dispatches on tag_, and attr and hasAttr read the current tag's attributes. Any Throwable,
   * including the UnsupportedEncodingException for a malformed title, reaches the caller unchanged
   * through rethrow, although no checked exception is declared.
   */
  public final void startTag( String tag, int tag_ )
  { try
  {
    switch( tag_ )
    {
    case -1413299531: // anchor
    {
      if( cardIndex == -1 ) return;
      
      bStartATag = true;
      final String sPrefix="ext:";
      // Opens an action aimed at "ext:"; a nested go calls setNavigation with this id.
      nEleId = page.addAction( StringUtil.toBytes(sPrefix), 0,0,null,null );
      return;
    }
    case -1321546630: // template
    {
      // A non-null token lets do, go, refresh, setvar, postfield and prev act outside a card.
      pendingToken = new Object();
      return;
    }
    case -1320208357: // onevent
    {
      if( cardIndex == -1 ) return;
      
      String type = attr( "type" );
      // An onevent without a type is ignored: eventChecked stays null, so its end tag returns
      // early.
      if( type == null || type.length() == 0 ) return;
      nEleId = page.addAction( StringUtil.toBytes( "ext:" ), 0,0,null,null );
      eventChecked = new WmlEvent( type );
      return;
    }
    case -1010136971: // option
    {
      if( cardIndex == -1 ) return;
      
      String sOnPick    = attr( "onpick" );
      String sValue     = null;
      
      // An empty onpick is stored as "" rather than null.
      if( StringUtil.notEmpty( sOnPick ) )
        sOnPick = StringUtil.resolve( page.urlParts, page.baseUrl, sOnPick );
      else sOnPick = "";
      
      if( hasAttr( "value" ) )
        sValue    = substitute( attr( "value" ) );
      
      // Options of a select with only "iname" are enumerated by position
      itemCount++;
      // optionName equals selectName only when beginSelect fell back to iname for the name, so the
      // third such option gets the value "3".
      if( StringUtil.notEmpty(optionName) && optionName.equals(selectName) )
        sValue = String.valueOf( itemCount );
      
      // Collect info of the active select/option
      if( inSelect )
      {
        // Outside a select, none of this is kept, and the option end tag adds the option with null
        // value and onpick.
        hasPendingOption  = true;
        pendingOptionValue   = sValue;
        pendingOptionText = sOnPick;
      }
      return;
    }
    case -906021636: // select
    {
      beginSelect();
      return;
    }
    case -905767035: // setvar
    {
      handleSetVar();
      return;
    }
    case -891980137: return; // strong
    case 97: // a
    {
      if( cardIndex == -1 ) return;
      
      String href = attr( "href" );
      
      if( StringUtil.isEmpty( href ) ) return;
      
      String eleName = StringUtil.resolve( page.urlParts, page.baseUrl, href );
      String confirm = attr( "confirm" );
      
      // The link carries the confirm text, and currentLink keeps its node, so an img inside is
      // added to it without a new link.
      page.openLink( StringUtil.toBytes( eleName ), page.createAnchor( StringUtil.toBytes( eleName ), StringUtil.toBytes( confirm ), -2 ), -1 );
      currentLink = page.getLastNode();
      return;
    }
    case 98: return; // b
    case 112: // p
    {
      // A fresh counter is pushed before startParagraph resets it. The p end tag pops two nodes
      // and this counter.
      page.addStyle( currentStyle );
      page.popNodeAgain();
      if( blockStack == null ) blockStack = new Stack();
      blockStack.push( new int[]{ 0 } );
      startParagraph();
      return;
    }
    case 3152: // br
    {
      if( (cardIndex != -1) )
      {
        if( nEleId != -1 )
        {
          flushAnchor();
        }
        // The break is pushed before the soft-break check, so the split happens after the break.
        page.pushBd();
        
        boolean softPageBreak = false;
        Stack stack = blockStack;
        if( stack!= null && !stack.empty() )
        {
          int[] wordCounter = (int[])stack.peek();
          int wordCount = wordCounter[0];
          // With maxChars 40, once the current p has 40 text chunks, the next br closes the
          // paragraph node and starts a new one with a counter of 0.
          softPageBreak = wordCount >= maxChars;
        }
        if( softPageBreak )
        {
          page.popNode();
          startParagraph();
        }
      }
      
      return;
    }
    case 3211: // do
    {
      if( depth() <= 0 ) return;
      if( (cardIndex == -1)
        &&  pendingToken== null ) return;
      
      byte method = 0;
      String sLabel = null;
      String sMethod= attr( "type" );
      if( hasAttr( "label" ) )
        sLabel = attr( "label" );
      // Without a label the type, such as "accept", becomes the label applied at the do end tag.
      if( sLabel == null ) sLabel = sMethod;
      hasDo = true;
      doLabel= sLabel;
      
      String prefix = "ext:";
      // A refresh do gets the "ext:refresh" target, and every other type gets plain "ext:".
      if( "refresh".equals(sMethod) ) prefix = "ext:refresh";
      nEleId = page.addAction( StringUtil.toBytes(prefix), method, 0,null,null );
      return;
    }
    case 3304: // go
    {
      if( (cardIndex == -1)
        &&  pendingToken == null
        &&  !bStartATag ) return;
      if( depth() <= 0 ) return;
      
      String href = attr( "href" );
      String url = StringUtil.resolve( page.urlParts, page.baseUrl, href );
      String sMethod = attr( "method" );
      String charset = attr( "accept-charset" );
      // An empty accept-charset falls back to the charset of the current request.
      if( StringUtil.isEmpty( charset ) )
        charset = request.charset;
      
      // 1 only for "post" in any letter case, else 0.
      byte method = (byte)( sMethod != null && "post".equals( sMethod.toLowerCase() ) ? 1 : 0 );
      WebPage target = page;
      byte[] urlBytes = StringUtil.toBytes( url );
      byte[] charsetBytes = StringUtil.toBytes( charset );
      StringUtil.toBytes( (String)null );
      // Puts the URL on the action opened by the enclosing anchor, do or onevent.
      target.setNavigation( urlBytes, method, charsetBytes, nEleId );
      return;
    }
    case 3338: // hr
    {
      page.addStyle( currentStyle );
      page.addRule(); return;
    }
    case 104387: // img
    {
      if( cardIndex == -1 ) return;
      if( depth() <= 0 ) return;
      
      String src = attr( "src" );
      if( StringUtil.isEmpty( src ) ) return;
      // tmp is the page-relative form, also posted to the dispatcher; sUrl is it resolved against
      // the base URL.
      String tmp = StringUtil.resolveRelative( page.urlParts, src );
      String sUrl= StringUtil.resolve( page.baseUrl, tmp );
      int newId = 0;
      String sLabel = substitute( attr( "alt" ) );
      
      // Inside an action the image becomes a button for it. Inside an a link it joins the link.
      // Otherwise it gets its own link node, closed right after.
      if( nEleId != 0 )
      {
        byte[] token = new byte[1];
        
        page.addStyle( currentStyle );
        newId = page.addImageButton( nEleId, token, null,
          StringUtil.toBytes(sUrl), StringUtil.toBytes(sLabel), false );
      
      }
      else
      {
        if( currentLink != null )
        {
          page.addStyle( currentStyle );
          newId = page.addImage( StringUtil.toBytes(sUrl), StringUtil.toBytes(sLabel), null );
        }  
        else
        {
          page.addLink( "img", null );
          page.addStyle( currentStyle );
          newId = page.addImage( StringUtil.toBytes(sUrl), StringUtil.toBytes(sLabel), null );
          page.closeNodeRange();
        }
      }
      
      
      Object[]  param = new Object[2];
      // Request type 1 with the new image id, and the relative path in slot 1.
      param[0] = new int[]{ 1, newId };
      param[1] = tmp;
      if( dispatcher != null )
        dispatcher.post( param, this, true );
      return;
    }
    case 3046160: // card
    {
      // Slots hold ontimer, onenterforward and onenterbackward in that order, and each gets an
      // action id.
      WmlEvent[]  events = { null, null, null };
      
      String sVal = attr( "ontimer" );
      if( StringUtil.notEmpty(sVal) )
      {
        WmlEvent event = new WmlEvent( "ontimer" );
        events[0] = event;
        sVal = StringUtil.resolveRelative( page.urlParts, sVal );
        int tip = page.addAction( StringUtil.toBytes( sVal ), 0,0,
          StringUtil.toBytes( request.charset ), null );
        event.actionId = tip;
      }
      
      sVal = attr( "onenterforward" );
      if( StringUtil.notEmpty(sVal) )
      {
        WmlEvent event = new WmlEvent( "onenterforward" );
        events[1] = event;
        sVal = StringUtil.resolveRelative( page.urlParts, sVal );
        int tip = page.addAction( StringUtil.toBytes( sVal), 0, -1,
          StringUtil.toBytes( request.charset ), null );
        event.actionId = tip;
      }
      
      sVal = attr( "onenterbackward" );
      if( StringUtil.notEmpty(sVal) )
      {
        WmlEvent event = new WmlEvent( "onenterbackward" );
        events[2] = event;
        sVal = StringUtil.resolveRelative( page.urlParts, sVal );
        int tip = page.addAction( StringUtil.toBytes(sVal), 0, -1,
          StringUtil.toBytes( request.charset ), null );
        event.actionId = tip;
      }
      
      String id = attr( "id" );
      String title = attr( "title" );
      
      // Reject a malformed title
      if( StringUtil.isMalformed(title) )
      {
        throw new UnsupportedEncodingException();
      }
      
      // Render this card unless another one was requested
      if(  sNewCard== null
        || sNewCard.equals(id) )
        cardIndex = 1;
      
      // The title is set even on a card that is not rendered.
      page.setTitle(title);
      
      // addEvent keeps events only while cardIndex is 1, so a skipped card's events are dropped;
      // the slots are cleared either way.
      for( int i = 0; i < events.length; i++ )
      {
        WmlEvent event = events[i];
        if( event != null )
        {
          addEvent( event );
        }
        events[i] = null;
      }
      
      // A viewHeight of 320 and a line height of 16 give 20, doubled by the shift to 40 text
      // chunks per paragraph.
      maxChars = page.viewHeight
        / StringUtil.lineHeight(page.encoding);
      maxChars <<= 1;
      return;
    } // End-Case card
    case 3198432: return; // head
    case 3449395: handlePrevious(); return; // prev
    case 100358090: // input
    {
      if( cardIndex == -1 ) return;
      if( depth() <= 0 ) return;
      
      boolean disabled  = false;
      String name;
      String value; // Value may be customized
      // Stays 0 when maxlength is absent.
      int maxLen        = 0;
      
      name              = attr( "name" );
      value             = attr( "value" );
      String type       = attr( "type" );
      String disableAttr= attr( "disabled" );
      if( "true".equals( disableAttr ) ) disabled = true;
      
      if( StringUtil.notEmpty( attr( "maxlength" ) ) )
      {
        String s = attr( "maxlength" );
        maxLen   = StringUtil.parseInt( s );
      }
      
      String format     = attr( "format" );
      
      int inputType     = 0;
      // Numeric input when the format asks for digits
      if( !DeviceInfo.hasQwertyKeyboard() && StringUtil.notEmpty( format ) && format.indexOf('N') != -1 ) inputType = 2; 
      
      // Transform value, to prefill stored values
      String tmp = substitute(value);
      if( StringUtil.notEmpty(tmp) ) value = tmp;  
      // Value order: the expanded value attribute, then the pageRegistry entry for the name, and a
      // cached record for this page URL overrides both.
      if( StringUtil.isEmpty(value) ) value = StringUtil.safe( (String)WebPage.pageRegistry.get( name ) );
      
      if( "password".equals( type ) ) inputType = 3;
      
      // Check if form input has cached value
      PageNavigator navi = page.nodeStore;
      // pendingMode holds the page URL hash, computed once while it is still 0.
      if( navi.pendingMode== 0 ) navi.pendingMode = PageNavigator.hashUrl( page.url );
      tmp = PageNavigator.findRecord( navi.pendingMode, name );
      if( StringUtil.notEmpty(tmp) ) value = tmp;
      
      page.addStyle( currentStyle );
      page.addInput( nEleId, name, null, value, null, page.encoding, 1, maxLen, -1, 1, inputType, disabled );
      
      // Non-password inputs filled from the cache get a key of urlHash:nameHash:actionId on their
      // node.
      if(  !"password".equals( type )  
        &&  StringUtil.notEmpty( tmp ) )
      {
        final int tip = name.hashCode();
        page.nodeStore.putKey( page.getLastNode(),
          navi.pendingMode+":"+tip+":"
          + nEleId ); 
      }
      
      
      // The final value is recorded for flushDeferred at card end.
      putDeferred( name, value );
      return;
    }
    case 110364485: parseTimeout(); break; // timer
    case 1085444827: // refresh
    {
      if( (cardIndex == -1)
        &&  pendingToken== null ) return;
      // a refresh task of a do: its setvars are set and the card is drawn again
      if( eventChecked== null && nEleId != -1 ) page.setNavigation( StringUtil.toBytes( "ext:refresh" ), 0, null, nEleId );
      if( eventChecked== null ) return;
      // Marks the onevent as a refresh so that the setvars inside it update pageRegistry directly.
      eventChecked.state = 1;
      return;
    }
    case 2009099354: handlePostField(); return; // postfield
    default:
      break;
    }
  }
  catch( Throwable thrown ){ throw rethrow( thrown ); }
  }
  
  /**
   * Closes what startTag opened. The guards match the start guards, so skipped elements leave no
   * trace.
   */
  public final void endTag( String tag, int tag_ )
  {
    switch( tag_ )
    {
    case -1413299531: // anchor
    {
      if( cardIndex == -1 ) return;
      if( !bStartATag ) return;
      
      // The gathered text becomes the anchor's label, then the anchor state is cleared so later
      // elements don't attach to its action.
      flushAnchor();
      bStartATag = false;
      nEleId = 0;
      return;
    }
    case -1321546630: // template
    {
      page.addRule();
      // Ends template mode; outside a card, the guarded handlers stop again.
      pendingToken = null;
      break;
    }
    case -1320208357: // onevent
    {
      if( cardIndex == -1 ) return;
      if( eventChecked == null ) return;
      
      if( hasPendingOption )
      {
        // Attach the event to the pending option
        eventChecked.actionId = nEleId;
        pendingEvent = eventChecked;
      }
      else if( nEleId != 0 )
      {
        eventChecked.actionId = nEleId;
        nEleId = 0;
        addEvent( eventChecked );
      }
      eventChecked = null;
      return;
    }
    case -1010136971: // option
    {
      if( cardIndex == -1 ) return;
      
      if( pendingText == null )
        pendingText = "";
      
      boolean preValue = false;
      // preValue preselects the option. A single select first compares the option value with the
      // select value. Otherwise the 1-based position is compared with ivalue: with two options
      // stored, the third matches ivalue "3". A multiple select uses only the position.
      if( hasPendingOption )
      {
        int oncnt = options.size();
        if( !multiple
          && pendingOptionValue != null
          && pendingOptionValue.equals( selectValue ) ) preValue = true;
        else
        {  
          // Match index-based value
          if( (oncnt+1+"").equals( optionValue ) ) preValue = true;
          if( preValue )
          {
            if( StringUtil.isEmpty( selectValue ))
              selectValue = pendingOptionValue;
          }
        }  
        
        // Prepare html's value attr
        if( pendingOptionValue == null && pendingText != null )
          pendingOptionValue = pendingText;
        
        {
          Object[] item = new Object[4];
          item[0] = pendingText;
          item[1] = StringUtil.toBytes(pendingOptionValue);
          item[2] = pendingOptionText;
          item[3] = pendingEvent;
          
          options.addElement( item );
        }
        hasPendingOption = false;
      }
      
      // Runs even outside a select, with whatever the pending fields hold.
      page.addOption(nEleId, 
         StringUtil.toBytes(pendingText), 
         StringUtil.toBytes(pendingOptionValue), 
         StringUtil.toBytes(pendingOptionText),
        preValue);
      
      // Clears per-option state so the next option starts empty.
      pendingText = null;
      pendingOptionValue   = null;
      pendingOptionText = null;
      pendingEvent = null;
      return;
    }
    case -906021636: // select
    {
      if( cardIndex == -1 ) return;
      
      page.endSelect(nEleId);
      
      // Remember the selection
      if( StringUtil.notEmpty( optionName ) 
        &&  StringUtil.notEmpty( optionValue ) )
      {
        // ivalue goes in under iname, then value under name; when name fell back to iname, value
        // overwrites it.
        WebPage.pageRegistry.put( optionName, optionValue );
      }
      
      if( StringUtil.notEmpty( selectName ) 
        &&  StringUtil.notEmpty( selectValue ) )
      {
        WebPage.pageRegistry.put( selectName, selectValue );
      }
      
      // Revert state
      hasPendingOption  = false;
      
      inSelect = false;
      options  = null;
      selectName = null;
      selectValue   = null;
      optionName = null;
      optionValue   = null;
      itemCount = 0;
      return;
    }
    case -905767035: return; // setvar
    case -891980137: return; // strong
    case 97: // a
    {
      if( cardIndex == -1 ) return;
      page.closeNodeRange();
      currentLink = null;
      return;
    }
    case 98: return; // b
    case 112: // p
    {
      // The stack check lets an unmatched end tag pass without an exception.
      page.popNode();
      page.popNode();
      
      Stack stack = blockStack;
      if( stack!= null && !stack.empty() )
      {
        stack.pop();
      }
      return;
    }
    case 3152: return; // br
    case 3211: // do
    {
      if( (cardIndex == -1)
        &&  pendingToken == null ) return;
      
      // The label applies only when a do start tag set hasDo.
      if( hasDo )
      {
        page.setLabel( nEleId, "wml:do", doLabel, page.encoding );
      }
      hasDo = false;
      nEleId = 0;
      return;
    }
    case 3304: return; // go
    case 3338: return; // hr
    case 104387: return; // img
    case 3046160: // card
    {
      if( cardIndex == -1 ) return;
      // Deferred values are published before cardIndex drops, then the inherited finished flag is
      // set.
      flushDeferred();
      cardIndex = -1;
      
      finished = true;
      return;
    }
    case 3198432: return; // head
    case 3449395: return; // prev
    case 100358090: return; // input
    case 1085444827: return; // refresh
    case 2009099354: return; // postfield
    default:
      break;
    } //End-Switch
  } // End-Method
  
  /**
   * Adds a hidden name and value field to the current action. The value is expanded with mode 2,
   * while substitute uses mode 1.
   */
  private final void handlePostField()
  {
    if( depth() <= 0 ) return;
    if( (cardIndex == -1)
      &&  pendingToken== null ) return;
    
    String sName = attr( "name" );
    String sValue= attr( "value" );
    
    PageNavigator navi = page.nodeStore;
    sValue = PageNavigator.expandVariables( sValue, 2, 0 );
    
    if( nEleId!= -1 )
    {
      page.addHidden( StringUtil.toBytes(sName), null, StringUtil.toBytes(sValue), nEleId );
    }
  }
  
  /**
   * Targets the dispatcher's history URL when it exists and is not reserved, else "ext:back".
   * Outside an onevent and an anchor, it sets navigation only inside a do.
   */
  private final void handlePrevious()
  {
    if( cardIndex == -1 && pendingToken== null ) return;
    
    // Jump to the previous card's url when known
    String eleName = null;
    
    if(  dispatcher != null 
      && dispatcher.history != null 
      && dispatcher.history.url != null
      && !StringUtil.isReserved( dispatcher.history.url ) )
    {
      eleName = dispatcher.history.url;
    }
    
    String token = "ext:back";
    if( StringUtil.notEmpty( eleName )) token = eleName;
    
    if( eventChecked== null && !bStartATag )
    {
      if( hasDo )
      {
        page.setNavigation( StringUtil.toBytes(token), 0, null, nEleId );
      }
      return; 
    }
    
    page.setNavigation( StringUtil.toBytes(token), 0, null, nEleId );
  }
  
  /**
   * Name falls back to iname for both the stored name and the label, value and ivalue are
   * expanded, and the options list is rebuilt.
   */
  private final void beginSelect()
  {
    if( cardIndex == -1 ) return;
    
    inSelect = true;
    String name = attr( "name" );
    String value   = attr( "value" );
    String iname = attr( "iname" );
    String ivalue   = attr( "ivalue" );
    String mvalue= attr( "multiple" );
    
    // Multi-select item
    boolean isMultiple = false;
    if( mvalue != null && "true".equals( mvalue.toLowerCase() ) )
    {
      isMultiple = true;
    }
    
    value = substitute( value );
    ivalue   = substitute( ivalue );
    
    String sName = "";
    if( name != null ) { sName = name; }
    else if( iname != null ) { sName = iname; }
    selectName = sName;
    selectValue= value;
    
    optionName = iname;
    optionValue= ivalue;
    multiple = isMultiple;
    
    if( options != null )
    {
      options.removeAllElements();
      options = null;
    }
    
    options = new Vector();
    // With an empty value, flushDeferred publishes nothing for this name; the select end tag
    // stores the chosen values itself.
    putDeferred( sName, "" );
    
    // Save iname=>"ivalue"
    if( StringUtil.notEmpty(iname) )
    {
      String defaultValue = ivalue != null && ivalue.length() != 0 ? ivalue : "";
      if( cardIndex != -1 )
      {
        if( selectDefaults== null )
          selectDefaults = new Hashtable();
        
        selectDefaults.put( iname, defaultValue );
      }
    }
    
    page.addStyle( currentStyle );
    String label = sName;
    if( StringUtil.isEmpty(sName) && StringUtil.notEmpty(optionName) ) label = optionName;
    page.addChoice( nEleId, label, page.encoding, multiple );
  }
  
  /**
   * Also runs outside a card inside a template or after a do start tag. If expansion gives an
   * empty string, the raw value is kept.
   */
  private final void handleSetVar()
  {
    if( depth() <= 0 ) return;
    if( (cardIndex == -1)
      &&  pendingToken== null
      &&  !hasDo ) return;
    
    String sName = attr( "name" );
    String sValue= attr( "value" );
    
    // transform value semantics
    String tmp=substitute(sValue);
    if( StringUtil.notEmpty(tmp) ) sValue = tmp;
    
    // Inside a refresh the value goes to the page registry
    if( eventChecked!= null && eventChecked.state==1 )
    { 
      WebPage.pageRegistry.put( sName, sValue );
      return;
    }
    
    // Otherwise the pair becomes a hidden field of the current action.
    if( nEleId != -1 )
    {
      page.addHidden( nEleId, StringUtil.toBytes(sName), StringUtil.toBytes(sValue) );
    }
  }
  
  private final void parseTimeout()
  {
    if( cardIndex == -1 ) return;
    String str = attr( "value" );
    if( StringUtil.isEmpty( str ) ) return;
    
    try
    {
      // A value of "57" gives 5, since integer division truncates; a non-number leaves duration
      // unchanged.
      long d = Long.parseLong( str );
      duration = d/10;
    }
    catch( NumberFormatException e )
    {}
  }
  
  /**
   * Labels the anchor action with its text once, then clears the text so a later br or end tag
   * does not label it again.
   */
  private void flushAnchor()
  {
    if( !bStartATag ) return;
    // send it if finished
    if( StringUtil.notEmpty(sTagLabel) )
    {
      page.setLabel( nEleId, "wml:anchor", sTagLabel, page.encoding );
      sTagLabel = null;
    }
  }
  
  private void addEvent( WmlEvent event )
  {
    // Events outside a rendered card are discarded.
    if( cardIndex == -1 ) return;
    if( events == null ) events = new Vector();
    events.addElement( event );
  }
  
  // Value is an escaped string, may contains any character
  private String substitute( String value )
  {
    PageNavigator navi = page.nodeStore;
    // Mode 1 expansion of deck variables, used for text, labels and attribute values.
    return PageNavigator.expandVariables( value, 1, 0 );
  }
  
  /** On leaving the card, the input values become the deck's variables where they are not set yet. */
  private void flushDeferred()
  {
    if( deferredVars == null ) return;
    for( java.util.Enumeration e = deferredVars.keys(); e.hasMoreElements(); )
    {
      String name = (String)e.nextElement();
      String value = (String)deferredVars.get( name );
      // Entries already in the registry win, so a name stored by a select end tag or by a setvar
      // is left alone.
      if( StringUtil.notEmpty( name ) && StringUtil.notEmpty( value ) && !WebPage.pageRegistry.containsKey( name ) )
        WebPage.pageRegistry.put( name, value );
    }
  }
  
  private void putDeferred( String name, String value )
  {
    // Outside a rendered card, nothing is recorded.
    if( cardIndex == -1 ) return;
    
    if( deferredVars== null ) deferredVars = new Hashtable();
    deferredVars.put( name, value );
  }
  
  private void startParagraph()
  {
    // A copy is used so that later changes to currentStyle do not alter this paragraph.
    Style style = new Style();
    style.copyFrom( currentStyle );
    page.addStyle( style );
    page.popNodeAgain();
    
    Stack stack = blockStack;
    if( stack!= null && !stack.empty() )
    {
      // reset word count
      int[] wc = (int[])stack.peek();
      wc[0] = 0;
    }
  }
  
  public final void onText( String content )
  {
    // Text outside a rendered card and empty text are dropped before expansion.
    if( cardIndex == -1 ) return;
    if( StringUtil.isEmpty( content ) ) return;
    
    content = substitute( content );
    
    if( inSelect )
    {
      // Inside a select the text is the option text, and the last chunk wins.
      pendingText = content;
      return;
    }
    else if( bStartATag )
    {
      sTagLabel = content;
      return;
    }
    
    page.addStyle( currentStyle );
    // Only text added to the page counts toward the soft break.
    page.addText( content );
    
    Stack stack = blockStack;
    if( stack!= null && !stack.empty() )
    {
      // ++word count
      int[] wc = (int[])stack.peek();
      wc[0] = wc[0]+1;
    }
    return;
  }
  
  /**
   * Accepts tags shaped like UCAD[v=1;ad=x], posts "1;x" to the dispatcher as request type 3, and
   * blocks until notified.
   */
  public final void handleUcad( String tagContent )
  {
    // UCAD[v=...;ad=...]
    if( !tagContent.startsWith( "UCAD[" ) ) return;
    // The count rises only when a prefix is set. With csiMaxAd 2, the counts 0 and 1 pass and the
    // third tag is rejected.
    if( !StringUtil.notEmpty(SidebarParamStore.csiPrefix) 
      || ucadCount++ >= SidebarParamStore.csiMaxAd ) return;
    // Needs at least one character between "UCAD[" and the final character.
    if( tagContent.length() < 7 ) return;
    
    boolean valid = false;
    String ver = null;
    String ad = null;
    
    try
    {
      // The prefix and the last character are stripped, so "UCAD[v=1;ad=x]" gives the pairs "v=1"
      // and "ad=x". Keys match in any letter case.
      String[] nvp = StringUtil.split( tagContent.substring( 5, tagContent.length()-1 ).trim(), ";" );
      
      for( int i= 0; i < nvp.length; i++ )
      {
        int p = nvp[i].indexOf('=');
        if( p == -1 ) continue;
        
        if( "v".equals( nvp[i].substring( 0, p ).toLowerCase() ) )
          ver = nvp[i].substring( p+1, nvp[i].length() );
          
        if( "ad".equals( nvp[i].substring( 0, p ).toLowerCase() ) )
        {
          ad = nvp[i].substring( p+1, nvp[i].length() );
        }
      }
      
      // Only version "1" is accepted, and a parsing exception leaves the tag rejected.
      if( "1".equals(ver) ) valid=true;
    }
    catch( Exception e ){} // End-Try
    
    if( valid )
    {
      String val = ver+";"+ad;
      
      try
      {
        // wait releases this handler's lock until another thread calls notify on it; any
        // exception, including interruption, is swallowed.
        synchronized( this )
        {
          Object[] param = new Object[2];
          param[0] = new int[]{ 3 };
          param[1] = val;
          dispatcher.post( param, this, true );
          wait();  
        }
      }
      catch( Exception e ){}
    }
  }
  
  public final void reset()
  {
    // Clears per-document state, including dispatcher. cardIndex, nEleId, duration, maxChars and
    // ucadCount keep their values.
    super.reset();
    if( deferredVars != null ) deferredVars.clear();
    deferredVars = null;
    if( selectDefaults != null ) selectDefaults.clear();
    if( blockStack != null )
    {
      blockStack.removeAllElements();
      blockStack = null;
    }
    selectDefaults = null;
    events = null;
    
    eventChecked = null;
    pendingToken = null;
    selectValue = null;
    selectName = null; 
    optionValue   = null;
    optionName = null;
    pendingOptionValue   = null;
    pendingText = null;
    pendingOptionText = null;
    dispatcher = null;
    
    sNewCard = null;
    doLabel = null;
    sTagLabel = null;
  }
  
  /**
   * Order: store the requested card, prepare the dispatcher, reinit the page and restore its
   * state, apply the stylesheet with a card font-size rule, then parse the stream.
   */
  public final void loadDocument( InputStream is, String sNewCard )
  {
    this.sNewCard = sNewCard;
    
    if( dispatcher!= null )
    {
      dispatcher.prepare();
    }  
    page.reinit();
    if( dispatcher!=null )
      page.restore( dispatcher.pageState );
    
    
    StringBuffer buffer = new StringBuffer();
    buffer.append( "card {" );
    int sz = StringUtil.getFont(StringUtil.defaultFont()).getSize();
    // Font size 16 maps to large, 0 to medium and any other size to small.
    if( sz == 16 )
      buffer.append( "font-size:large" );
    else if( sz == 0 )
      buffer.append( "font-size:medium" );
    else
      buffer.append( "font-size:small" );
    buffer.append( "}" );
    applyStyles( cardStyle, styleKeys, buffer.toString() );
    
    this.tagKeys = attrKeys;
    parse( is );
  }
  
  // Lets a checked exception pass through a method that does not declare it
  @SuppressWarnings( "unchecked" )
  private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
  {
    // The cast is erased, so the original Throwable is thrown as it is. The return type only
    // allows callers to write throw rethrow(thrown).
    throw (T)thrown;
  }
  
  /**
   * Shared by all handlers and built by the first constructor call.
   */
  private static StyleSheet cardStyle = null;
  
} // End-Class WmlTagHandler
