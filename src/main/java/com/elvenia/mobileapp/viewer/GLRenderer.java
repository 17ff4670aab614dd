package com.elvenia.mobileapp.viewer;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the last loaded bitmap as a textured quad that fills the viewport, using pixel
 * coordinates.
 */
public class GLRenderer implements GLSurfaceView.Renderer {
  static final int COORDS_PER_VERTEX = 3;
  /**
   * Entry i pairs with quad corner i in setupTriangle. Texture row t=0 is the bitmap's top row, so
   * the left top corner gets (0,0) and the image appears upright.
   */
  static float UVCoords[] = 
  {
      0,0,
      0,1,
      1,1,
      1,0
  };
  private FloatBuffer vertexBuffer;
  private FloatBuffer uvBuffer;
  private ShortBuffer drawListBuffer;

  private final float[] mMVPMatrix = new float[16];
  private final float[] mProjMatrix = new float[16];
  private final float[] mVMatrix = new float[16];
  int m_Width, m_Height;
  private Bitmap m_Bitmap;
  private int mProgram;
  public final String vs_SolidColor = "" + "uniform \tmat4 \t\tuMVPMatrix;" + "attribute \tvec4 \t\tvPosition;" + "void main() {"
      + "  gl_Position = uMVPMatrix * vPosition;" + "}";

  public final String fs_SolidColor = "" + "precision mediump float;" + "void main() {" + "  gl_FragColor = vec4(0.5,0,0,1);" + "}";

  /**
   * Two triangles, 0-1-2 and 0-2-3, cover the four quad corners.
   */
  private final short[] indices = { 0, 1, 2, 0, 2, 3 };

  // vertex shader passing texture coordinates through
  private final String vertexShaderCode = "" + "uniform mat4 uMVPMatrix;" + "attribute vec4 vPosition;" + "attribute vec2 a_TexCoordinate;"
      + "varying vec2 v_TexCoordinate;" + "void main() {" + "  gl_Position = uMVPMatrix * vPosition;" + "  v_TexCoordinate = a_TexCoordinate;" + "}";

  // fragment shader sampling the texture
  private final String fragmentShaderCode = "" + "precision mediump float;" + "uniform sampler2D u_Texture;" + "varying vec2 v_TexCoordinate;"
      + "void main() {" + "  gl_FragColor =  texture2D(u_Texture, v_TexCoordinate);" + "}";

  private int mPositionHandle;
  private int mTextureCoordinateHandle;
  private int mMVPMatrixHandle;
  private int mTextureUniformHandle;
  private int sp_SolidColor;
  int texturenames[] = new int[1];

  @Override
  public void onDrawFrame(GL10 gl) {
    // Until a bitmap is loaded, nothing is drawn, not even the clear. After that, each frame
    // uploads the bitmap into a freshly generated texture.
    if (m_Bitmap != null) {
      // release the texture of the previous frame
      if (texturenames[0] != 0)
        GLES20.glDeleteTextures(1, texturenames, 0);
      GLES20.glGenTextures(1, texturenames, 0);
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturenames[0]);

      // Linear filters without mipmaps are needed because the default minification filter uses
      // mipmaps, which would leave the texture incomplete.
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
      GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, m_Bitmap, 0);
    } else
      return;
    // Redraw background color
    GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
    // get handle to vertex shader's vPosition member
    mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
    // Enable a handle to the triangle vertices 
    GLES20.glEnableVertexAttribArray(mPositionHandle);
    // Prepare the triangle coordinate data  
    GLES20.glVertexAttribPointer(mPositionHandle, GLRenderer.COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, vertexBuffer);
    // Texture coordinates are two floats per vertex.
    mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "a_TexCoordinate");
    GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
    GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, uvBuffer);

    // get handle to shape's transformation matrix  
    mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
    GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
    mTextureUniformHandle = GLES20.glGetUniformLocation(mProgram, "u_Texture");
    // Points the sampler at unit 0, matching glActiveTexture(GL_TEXTURE0) above.
    GLES20.glUniform1i(mTextureUniformHandle, 0);
    // Draw the square  
    GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);
    // Disable vertex array
    GLES20.glDisableVertexAttribArray(mPositionHandle);
    GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    // m_Height starts at 0, so the first call always rebuilds the quad; later calls rebuild it
    // only when the width or height changes.
    if(m_Height!=height || m_Width!=width)
      setupTriangle(width,height);
    m_Width = width;
    m_Height = height;
    GLES20.glViewport(0, 0, width, height);
    
    for(int i=0;i<16;i++){
      mProjMatrix[i] = 0.0f;
      mVMatrix[i] = 0.0f;
      mMVPMatrix[i] = 0.0f;
    }
    
    // x runs from 0 to width and y from 0 to height, with the origin at the bottom left. The eye
    // at z=+1 places the quad at z=0 inside the 0 to 50 depth range.
    Matrix.orthoM(mProjMatrix, 0, 0, m_Width, 0, m_Height, 0, 50);
    Matrix.setLookAtM(mVMatrix, 0, 0f, 0f, +1f, 0f, 0f, 0f, 0f, 1f, 0.0f); 
    Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mVMatrix, 0); 
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    // Sizes are 0 on first creation, so a placeholder height of 1 is used until onSurfaceChanged
    // supplies the real size. On a recreated context the last size is reused, and shaders and
    // buffers are rebuilt because the old GL objects are gone.
    float newheight = m_Height;
    float newWidth = m_Width;
    if(m_Height == 0)
      newheight = 1.0f;
    setupTriangle(newWidth,newheight);
    setupImage();
    setupShader();
    
  }

  /**
   * Returns the handle of a shader of the given type compiled from shaderCode.
   */
  public static int loadShader(int type, String shaderCode) {
    // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
    // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
    int shader = GLES20.glCreateShader(type);
    // add the source code to the shader and compile it
    GLES20.glShaderSource(shader, shaderCode);
    GLES20.glCompileShader(shader);
    return shader;
  }

  /**
   * Utility method for debugging OpenGL calls. Provide the name of the call
   * just after making it:
   * 
   * <pre>
   * mColorHandle = GLES20.glGetUniformLocation(mProgram, &quot;vColor&quot;);
   * GLRenderer.checkGlError(&quot;glGetUniformLocation&quot;);
   * </pre>
   * 
   * If the operation is not successful, the check throws an error.
   * 
   * @param glOperation
   *          - Name of the OpenGL call to check.
   */
  public static void checkGlError(String glOperation) {
    // Throws on the first pending GL error, so the loop body runs at most once.
    int error;
    while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
      throw new RuntimeException(glOperation + ": glError " + error);
    }
  }

  public void loadBitmap(Bitmap bitmap) {
    m_Bitmap = bitmap;
  }

  public void setupShader() {
    // initialize background color (black)
    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
    int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vs_SolidColor); // vertex
    int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fs_SolidColor); // fragment
    sp_SolidColor = GLES20.glCreateProgram(); // create empty OpenGL ES Program 
    GLES20.glAttachShader(sp_SolidColor, vertexShader); // add the vertex shader 
    GLES20.glAttachShader(sp_SolidColor, fragmentShader); // add the fragment shader 
    GLES20.glLinkProgram(sp_SolidColor); // creates OpenGL ES program executables

    // mProgram is the textured program that onDrawFrame draws with.
    vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
    fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
    mProgram = GLES20.glCreateProgram(); // create empty OpenGL ES Program 
    GLES20.glAttachShader(mProgram, vertexShader); // add the vertex shader 
    GLES20.glAttachShader(mProgram, fragmentShader); // add the fragment shader 
    // Binding must happen before linking to take effect; vPosition gets whatever location the
    // linker assigns.
    GLES20.glBindAttribLocation(mProgram, 0, "a_TexCoordinate");
    GLES20.glLinkProgram(mProgram); // creates OpenGL ES program executables
    // The program is made current only here, and onDrawFrame relies on that.
    GLES20.glUseProgram(mProgram);
  }

  /**
   * Corners are in pixel units, in the same order as UVCoords: left top, left bottom, right
   * bottom, right top.
   */
  public void setupTriangle(float width, float height) {
    // We have to create the vertices of our quad.
    float triangleCoords[] = { // in counterclockwise order:
    0.0f, height, 0.0f, // left top
        0.0f, 0.0f, 0.0f, // left bottom
        width, 0.0f, 0.0f, // right bottom
        width, height, 0.0f }; // right top 
    // initialize vertex byte buffer for shape coordinates
    ByteBuffer bb = ByteBuffer.allocateDirect(
        // (number of coordinate values * 4 bytes per float)
        triangleCoords.length * 4);
    // use the device hardware's native byte order
    bb.order(ByteOrder.nativeOrder());
    // create a floating point buffer from the ByteBuffer
    vertexBuffer = bb.asFloatBuffer();
    // add the coordinates to the FloatBuffer
    vertexBuffer.put(triangleCoords);
    // set the buffer to read the first coordinate
    vertexBuffer.position(0);
    // initialize byte buffer for the draw list
    ByteBuffer dlb = ByteBuffer.allocateDirect(
        // (# of index values * 2 bytes per short)
        indices.length * 2);
    // GL reads direct buffers in native byte order; 6 indices times 2 bytes gives 12 bytes.
    dlb.order(ByteOrder.nativeOrder());
    drawListBuffer = dlb.asShortBuffer();
    drawListBuffer.put(indices);
    drawListBuffer.position(0);
  }
  
  public void setupImage() {
    // Create our UV coordinates.
    ByteBuffer bb = ByteBuffer.allocateDirect(UVCoords.length * 4);
    bb.order(ByteOrder.nativeOrder());
    uvBuffer = bb.asFloatBuffer();
    uvBuffer.put(UVCoords);
    uvBuffer.position(0);
  }

}
