/*
 * Static 2x2 linear-algebra helpers on scalar arguments: determinant, inverse, angles between
 * vectors, and a row vector times a matrix.
 */
package com.telretra.util;

public class LinearMath
{
    public static class Matrix
    {
        public static float determinant( 
            float m11, float m12,
            float m21, float m22 )
        {
            return m11 * m22 - m12 * m21;
        }
        
        // m^(-1) = m* / | m |
        public static float[] reverseMatrix22(
            float m11, float m12, 
            float m21, float m22 )
        {
            // Adjugate over determinant; e.g. [[2,0],[0,4]] has det 8 and gives [0.5,0,0,0.25]; a
            // zero determinant gives infinite or NaN entries under float division.
            final float det = determinant( m11, m12, m21, m22 );
            return new float[]{
                 m22 / det,  -m12 / det,
                -m21 / det,   m11 / det
            };
        }
    }
    
    public static class Vector
    {
        /** 两个向量之间的夹角 */
        public static double getAngle(
            float x1, float y1, float x2, float y2 )
        {
            // cos = ( x1 * x2 + y1 * y2 ) / ( |a| * |b| )
            float dot = x1 * x2 + y1 * y2;
            double alen = Math.sqrt( x1 * x1 + y1 * y1 );
            double blen = Math.sqrt( x2 * x2 + y2 * y2 );
            // acos returns 0 to π, so the angle is unsigned; e.g. (1,0) and (0,1) give π/2.
            return Math.acos( dot / (alen * blen) );
        }
        
        /** 两个向量之间旋转的角度 */
        public static double getAngleRotated(
                float x1, float y1, float x2, float y2 )
        {
            // Each atan2 lies in -π to π, so the signed difference spans -2π to 2π; e.g. (1,0) to
            // (0,1) gives π/2.
            double alpha = Math.atan2( y1, x1 );
            double beta  = Math.atan2( y2, x2 );
            return beta - alpha;
        }
        
        /** { x1, y1 }  { m11, m12, m21, m22 }  */
        public static float[] multiMatrix( 
                float x, float y,
                float m11, float m12, 
                float m21, float m22 )
        {
            // Row vector (x, y) times [[m11,m12],[m21,m22]]; e.g. (1,2) with [[3,4],[5,6]] gives
            // (13,16).
            return new float[] {
                x * m11 + y * m21, x * m12 + y * m22
            };
        }
    }
    
}
