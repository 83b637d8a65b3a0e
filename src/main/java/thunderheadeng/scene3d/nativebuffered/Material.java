/*
 * Holds a surface material made of a diffuse and a specular color, each with an optional texture,
 * plus an optional normal texture, and mirrors it to native code through ANativelyMirrored. Every
 * setter calls markNativeDirty, and writeNativeData streams the fields in a fixed order: diffuse
 * color and texture, specular color and texture, then the normal texture. equals compares colors
 * by value but textures by identity, and hashCode follows the same rule by using identityHashCode
 * for the textures.
 */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import thunderheadeng.io.nativexfer.ANativelyMirrored;
import thunderheadeng.io.nativexfer.INativeStream;
import thunderheadeng.util.Pair;

public class Material extends ANativelyMirrored {
	private static final long serialVersionUID = -5509726297599843462L;
	private Color d_diffuseColor, d_specularColor;
	private NativeImage d_diffuseTex, d_specularTex, d_normalTex;
	
	public Material() {
		// Colors start black and textures null. Null textures compare equal under ==, and
		// identityHashCode(null) is 0.
		d_specularColor = d_diffuseColor = Color.BLACK;
		d_normalTex = d_specularTex = d_diffuseTex = null;
		
		nativeConstructed(Material.class);
	}
	
	@Override
	public Class resolveNativeClass() {
		return Material.class;
	}

	@Override
	public boolean equals(Object o) {
		if(o == this)
			return true;
		
		if(!(o instanceof Material))
			return false;
		
		Material otherMat = (Material)o;
		// Colors must not be null, because equals and hashCode call methods on them, while the
		// setters accept any value.
		return d_diffuseColor.equals(otherMat.d_diffuseColor) && 
				d_specularColor.equals(otherMat.d_specularColor) &&
				d_diffuseTex == otherMat.d_diffuseTex && 
				d_specularTex == otherMat.d_specularTex &&
				d_normalTex == otherMat.d_normalTex;
	}
	
	@Override
	public int hashCode() {
		return 54497274 + d_diffuseColor.hashCode() + d_specularColor.hashCode() + 
				System.identityHashCode(d_diffuseTex) + System.identityHashCode(d_specularTex) 
				+ System.identityHashCode(d_normalTex);
	}
	
	public void setDiffuse(Color color, NativeImage tex) {
		d_diffuseColor = color;
		d_diffuseTex = tex;
		
		markNativeDirty();
	}
	
	public Pair<Color, NativeImage> getDiffuse() {
		return new Pair<Color, NativeImage>(d_diffuseColor, d_diffuseTex);
	}
	
	public void setSpecular(Color color, NativeImage tex) {
		d_specularColor = color;
		d_specularTex = tex;

		markNativeDirty();
	}
	
	public Pair<Color, NativeImage> getSpecular() {
		return new Pair<Color, NativeImage>(d_specularColor, d_specularTex);
	}
	
	public void setNormal(NativeImage normTex) {
		d_normalTex = normTex;
		
		markNativeDirty();
	}
	
	public NativeImage getNormal() {
		return d_normalTex;
	}

	@Override
	public void writeNativeData(INativeStream stream) {
		// The order of these writes is the layout of the native stream.
		write(stream, d_diffuseColor);
		stream.write(d_diffuseTex);
		
		write(stream, d_specularColor);
		stream.write(d_specularTex);
		
		stream.write(d_normalTex);
	}
	
	/**
	 * Writes one byte per channel in RGBA order. Channel values from 128 to 255 become negative
	 * Java bytes with the same bit pattern, for example 200 is written as -56.
	 */
	private static void write(INativeStream stream, Color color) {
		stream.writeBytes(
			(byte)color.getRed(),
			(byte)color.getGreen(),
			(byte)color.getBlue(),
			(byte)color.getAlpha());
	}
}
