/*
 * A tile that carries a mask kind and a target level name with coordinates; the mask can be set
 * directly or derived from a texture name.
 */
package eu.aldevio.talesofpocoro.bean;

public class MaskTile extends Tile {

	public static enum MaskType {
		BLOCK, PASSAGE, ACTION, START, END
	}

	private MaskType maskType;
	
	private String targetLevel;
	private int targetLevelX;
	private int targetLevelY;

	public MaskType getMaskType() {
		return maskType;
	}

	public void setMaskType(MaskType maskType) {
		this.maskType = maskType;
	}

	public void setMaskType(String textureName) {
		this.maskType = convertMaskType(textureName);
	}

	/**
	 * Maps the five known texture names to mask kinds; any other name, null included, yields null.
	 */
	public MaskType convertMaskType(String textureName) {
		return "mask_action".equals(textureName) ? MaskType.ACTION
				: "mask_block".equals(textureName) ? MaskType.BLOCK
						: "mask_passage".equals(textureName) ? MaskType.PASSAGE
								: "mask_start".equals(textureName) ? MaskType.START
										: "mask_end".equals(textureName) ? MaskType.END
												: null;
	}
	
	/**
	 * Only BLOCK and PASSAGE count as not walkable, so a null mask, such as one from an unknown
	 * texture name, counts as walkable.
	 */
	public boolean isWalkable() {
		return !(MaskType.BLOCK.equals(maskType) || MaskType.PASSAGE
				.equals(maskType));
	}

	public String getTargetLevel() {
		return targetLevel;
	}

	public void setTargetLevel(String targetLevel) {
		this.targetLevel = targetLevel;
	}

	public int getTargetLevelY() {
		return targetLevelY;
	}

	public void setTargetLevelY(int targetLevelY) {
		this.targetLevelY = targetLevelY;
	}

	public int getTargetLevelX() {
		return targetLevelX;
	}

	public void setTargetLevelX(int targetLevelX) {
		this.targetLevelX = targetLevelX;
	}
}
