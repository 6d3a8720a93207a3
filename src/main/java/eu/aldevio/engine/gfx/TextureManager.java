/*
 * Loads the texture catalogue once from the raw XML resource named textures, then manages the
 * OpenGL lifetime of its atlases. The constructor runs TextureSAXParser, which fills the atlas and
 * texture maps. It then groups textures whose names end in _frame and a number into sorted
 * animation arrays. Atlases are uploaded through BaseGLRenderer on request, and cleanTextureMemory
 * deletes them all together; LoadAllTextureAtlasInMemory and setCurrentComponentContainer call it
 * first. One shared instance lives in a static field from the first getInstance with a renderer
 * until clean.
 */
package eu.aldevio.engine.gfx;

import android.content.Context;
import android.util.Log;

import eu.aldevio.engine.base.BaseGLRenderer;
import eu.aldevio.engine.component.ComponentContainer;
import eu.aldevio.engine.component.IGameComponent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TextureManager {
	private BaseGLRenderer glRenderer;
	private ComponentContainer currentComponentContainer;
	private Exception exception;
	private static TextureManager singleton;
	private HashMap<String, TextureAtlas> textureAtlasMap;
	private HashMap<String, Texture> textureMap;
	/**
	 * Keyed by the full name of the first frame, such as walk_frame1, not by the stripped base
	 * name.
	 */
	private HashMap<String, Texture[]> animatedTextureMap;

	private final String FILE = "textures";
	private final String ASSET = "asset";
	private final String ATLAS = "atlas";
	private final String TEXTURE = "texture";
	private final String ID = "id";
	private final String X = "x";
	private final String Y = "y";
	private final String WIDTH = "width";
	private final String HEIGHT = "height";
	private final String SUFFIX_FRAME1 = "_frame1";
	private static final String TAG = "TextureManager";

	private TextureManager(BaseGLRenderer glRenderer){
		this.glRenderer = glRenderer;
		textureMap = new HashMap<String, Texture>();
		textureAtlasMap = new HashMap<String, TextureAtlas>();
		animatedTextureMap = new HashMap<String, Texture[]>();

		// Any failure while reading or grouping is logged, and the maps keep whatever was parsed
		// before it.
		try {
		//Creating the textureMap
			int resourceId = glRenderer.getParentThread().getContext().getResources().getIdentifier(FILE, "raw", glRenderer.getParentThread().getContext().getPackageName());

			InputStream streamXml = glRenderer.getParentThread().getContext().getResources().openRawResource(resourceId);

			TextureSAXParser tsp = new TextureSAXParser(this);
			tsp.parseDocument(streamXml);
			streamXml.close();

			ArrayList<Texture> textureList = new ArrayList<Texture>(textureMap.values());
			ArrayList<Texture> listTexturesAnimated = new ArrayList<Texture>();
			ArrayList<String> tmpTextureNameBaseList = new ArrayList<String>();

			// Collects the name of every texture ending in _frame1; each such name starts one
			// animation.
			for (int i=0;i<textureList.size();i++){
				Texture tmpTexture= textureList.get(i);
				if (tmpTexture.getName().endsWith(SUFFIX_FRAME1)){
					tmpTextureNameBaseList.add(tmpTexture.toString());
				}
			}
			for (int i=0;i<tmpTextureNameBaseList.size();i++){
				listTexturesAnimated.clear();
				String tmpTextureNameSeek = tmpTextureNameBaseList.get(i);
				// For example, "walk_frame1" becomes "walk". Every texture named that base, then
				// "_frame" and a number, becomes a frame.
				tmpTextureNameSeek = tmpTextureNameSeek.substring(0, tmpTextureNameSeek.length() - SUFFIX_FRAME1.length());
				for (int j =0;j<textureList.size();j++){
					Texture tmpTexture= textureList.get(j);
					String tmpTextureNameBase = tmpTexture.getName();
					// The part after the base must be exactly _frame and digits, so walk_frame3
					// joins walk, but walking_frame3 and walk_frame3b do not.
					if (tmpTextureNameBase.startsWith(tmpTextureNameSeek) && tmpTextureNameBase.substring(tmpTextureNameSeek.length()).matches("_frame\\d+")){
						listTexturesAnimated.add(tmpTexture);
					}
				}
				// Frames are ordered by Texture.compareTo, so "_frame2" comes before "_frame10".
				Collections.sort(listTexturesAnimated);


				Texture[] tmpTextures = listTexturesAnimated.toArray(new Texture[listTexturesAnimated.size()]);
				// The key is the unstripped list entry, so callers look up walk_frame1, not walk.
				animatedTextureMap.put(tmpTextureNameBaseList.get(i), tmpTextures);
			}
		} catch (Exception e){
			Log.e(TAG, "Error while loading atlas", e);
		}

	}

	/**
	 * The renderer is used only on the first call. Later calls return the existing instance and
	 * ignore the argument.
	 */
	public static synchronized TextureManager getInstance(BaseGLRenderer glRenderer){
		if(singleton == null){
			synchronized (TextureManager.class){
				singleton = new TextureManager(glRenderer);
			} 
		}
		return singleton;
	}

	/**
	 * Returns null before the first getInstance with a renderer, and after clean.
	 */
	public static synchronized TextureManager getInstance(){
		return singleton;
	}

	public Texture getTexture(String textureName){
		return textureMap.get(textureName);
	}

	public Texture[] getAnimatedTextures(String textureName){
		return animatedTextureMap.get(textureName);
	}

	public Texture addTexture(int resourceId){
		return null;

	}

	public TextureAtlas getTextureAtlas(String textureAtlasName){
		return textureAtlasMap.get(textureAtlasName);
	}

	/**
	 * Deletes every uploaded atlas first, then uploads them all again, so texture ids obtained
	 * before the call no longer name these atlases.
	 */
	public void LoadAllTextureAtlasInMemory(){
		//reset texture memory
		cleanTextureMemory();

		//load every atlas
		Iterator<String> it =  textureAtlasMap.keySet().iterator();
		while (it.hasNext()){
			TextureAtlas tmpAtlas = textureAtlasMap.get(it.next());
			loadAtlasInMemory(tmpAtlas);
		}
	}

	private void LoadTextureAtlasInMemory(ComponentContainer container){
		HashSet<String> textureAtlasNameSetToFill = new HashSet<String>() ;
		listNeededAtlas(container, textureAtlasNameSetToFill);

		//load the atlases needed by this container
		Iterator<String> it =  textureAtlasNameSetToFill.iterator();
		while (it.hasNext()){
			TextureAtlas tmpAtlas = textureAtlasMap.get(it.next());
			loadAtlasInMemory(tmpAtlas);
		}
	}

	public void loadAtlasInMemory(String atlasName){
		loadAtlasInMemory(getTextureAtlas(atlasName));
	}
	
	/**
	 * Does nothing for a null or already loaded atlas, so names missing from the map pass through
	 * harmlessly.
	 */
	private void loadAtlasInMemory(TextureAtlas tmpAtlas){
		if(tmpAtlas != null && !tmpAtlas.isLoaded()){
			int textureId;
			boolean linearFilter = false;

			//the logo and UI atlases are loaded with linear filtering
			if(tmpAtlas.getName().equals("atlas_logo") || tmpAtlas.getName().equals("atlas_ui")){
				linearFilter = true;
			}

			// A -1 from the renderer triggers one more attempt. Whatever id results is stored, and
			// the atlas is marked loaded.
			textureId = glRenderer.loadTexture(tmpAtlas.getResourcesId(), linearFilter);
			if(textureId == -1){
				textureId = glRenderer.loadTexture(tmpAtlas.getResourcesId(), linearFilter);
			}
			tmpAtlas.setTextureId(textureId);
			tmpAtlas.setLoaded(true);
		}
	}
	
	private void listNeededAtlas(ComponentContainer container, HashSet<String> textureAtlasNameSetToFill){
		if (textureAtlasNameSetToFill == null){
			textureAtlasNameSetToFill = new HashSet<String>();
		}
		if (container!=null){
			for (int i =0;i<container.getGameComponents().size();i++){
				IGameComponent tmpGameComponent = container.getGameComponents().get(i);
				if (tmpGameComponent instanceof ITextureAtlasHolder){
					textureAtlasNameSetToFill.addAll(((ITextureAtlasHolder)tmpGameComponent).getTextureAtlasNeeded());
				}

				//recursion
				if (tmpGameComponent instanceof ComponentContainer){
					LoadTextureAtlasInMemory((ComponentContainer)tmpGameComponent);
				}
			}
		}
	}
	
	/**
	 * Gathers the id of every atlas in the map into one buffer and deletes them in a single
	 * glDeleteTextures call, which needs the GL context current on this thread. The buffer is
	 * rewound after filling because put advances its position and GL reads from there.
	 */
	public void cleanTextureMemory(){
		Iterator<String> it =  textureAtlasMap.keySet().iterator();
		IntBuffer textureBuffer = IntBuffer.allocate(textureAtlasMap.size());
		textureBuffer.position(0);
		TextureAtlas textureAtlasToDelete;
		while (it.hasNext()){
			textureAtlasToDelete = textureAtlasMap.get(it.next());
			textureBuffer.put(textureAtlasToDelete.getTextureId());
		}
		textureBuffer.position(0);
		glRenderer.getGl().glDeleteTextures(textureBuffer.capacity(), textureBuffer);

		//update the isLoaded flag
		it =  textureAtlasMap.keySet().iterator();
		while (it.hasNext()){
			textureAtlasToDelete = textureAtlasMap.get(it.next());
			textureAtlasToDelete.setLoaded(false);
		}
		//reset the count of texture loaded
		glRenderer.resetCountTexture();
	}


	

	/**
	 * Counts how many tiles each texture spans at renderer zoom, truncated. With ZOOM at 2, a
	 * 40-pixel-high texture over 32-pixel tiles gives 80 / 32 = 2. It uses ZOOM, not any sprite's
	 * sizeFactor.
	 */
	public void calculateTexturesCellHeightAndWidth(int tileHeight,int tileWidth){

		Iterator<String> it =  textureMap.keySet().iterator();
		Texture tmpTexture;
		while (it.hasNext()){
			tmpTexture = textureMap.get(it.next());
			tmpTexture.setCellHeight((int)(tmpTexture.getAtlasHeight()*BaseGLRenderer.ZOOM/tileHeight));
			tmpTexture.setCellWidth((int)(tmpTexture.getAtlasWidth()*BaseGLRenderer.ZOOM/tileWidth));
		}
	} 


	/**
	 * Releases the GL textures while the renderer is still set, then drops the maps and the static
	 * instance. This object cannot be used afterwards, and the next getInstance with a renderer
	 * parses the XML again.
	 */
	public void clean(){

		cleanTextureMemory();
		currentComponentContainer = null;
		glRenderer = null;
		if (textureAtlasMap != null){
			textureAtlasMap.clear();
		}
		textureAtlasMap = null;

		if (textureMap!=null){
			textureMap.clear();
		}
		textureMap = null;


		singleton = null;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public BaseGLRenderer getGlRenderer() {
		return glRenderer;
	}

	public void setGlRenderer(BaseGLRenderer glRenderer) {
		this.glRenderer = glRenderer;
	}

	public IGameComponent getCurrentComponentContainer() {
		return currentComponentContainer;
	}

	/**
	 * Deletes all atlas textures before switching, so the atlases the new container needs must be
	 * loaded again afterwards.
	 */
	public void setCurrentComponentContainer(ComponentContainer currentComponentContainer) {
		cleanTextureMemory();
		this.currentComponentContainer = currentComponentContainer;

	}

	/**
	 * SAX handler that writes straight into the enclosing manager's maps as the document streams.
	 */
	public class TextureSAXParser extends DefaultHandler{

		TextureManager textureManager;
		Context context;

		String atlasName;
		int atlasResourceId;
		/**
		 * The atlas whose start tag was seen last; each texture attaches to it, so a texture
		 * element before any atlas element finds it null.
		 */
		TextureAtlas tmpTextureAtlas;
		String textureName;
		int atlasX;
		int atlasY;
		int atlasWidth;
		int atlasHeight;
		Texture tmpTexture;

		public TextureSAXParser(TextureManager textureManager){
			this.textureManager = textureManager;
			context = textureManager.glRenderer.getParentThread().getContext();
		}

		private void parseDocument(InputStream xmlStream){
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which the element checks below
			// compare against.
			spf.setNamespaceAware(true);
			SAXParser sp;
			try {
				sp = spf.newSAXParser();
				sp.parse(xmlStream, this);
			} catch (SAXException se) {
				se.printStackTrace();
			} catch (ParserConfigurationException pce) {
				pce.printStackTrace();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {

			// The asset attribute names a drawable resource, whose id is looked up by name in this
			// app's package.
			if(ATLAS.equals(localName)) {
				atlasName = attributes.getValue(ID);
				atlasResourceId = context.getResources().getIdentifier(
						attributes.getValue(ASSET), "drawable", context.getPackageName());		
				tmpTextureAtlas = new TextureAtlas(atlasName, atlasResourceId);
			}
			if(TEXTURE.equals(localName)) {
				// A texture is keyed by its asset attribute, not by id, and a repeated name
				// replaces the earlier entry in textureMap. A missing or non-numeric coordinate
				// makes parseInt throw.
				textureName = attributes.getValue(ASSET);
				atlasX = Integer.parseInt(attributes.getValue(X));
				atlasY = Integer.parseInt(attributes.getValue(Y));
				atlasWidth = Integer.parseInt(attributes.getValue(WIDTH));
				atlasHeight = Integer.parseInt(attributes.getValue(HEIGHT));

				tmpTexture = new Texture(textureName, tmpTextureAtlas, atlasX, atlasY, atlasWidth, atlasHeight);
				tmpTextureAtlas.addTexture(tmpTexture);
				textureManager.textureMap.put(textureName, tmpTexture);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
		throws SAXException {
			// An atlas is registered only at its end tag, after its textures were added. A
			// repeated id replaces the earlier atlas.
			if(ATLAS.equals(localName)) {
				textureManager.textureAtlasMap.put(tmpTextureAtlas.getName(), tmpTextureAtlas);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
		throws SAXException {
		}
	}
}
