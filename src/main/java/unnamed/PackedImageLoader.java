/*
 * Rebuilds PNG images in memory from name.plt, a palette copied into every image, and name_data,
 * which holds an image count, an offset table and each image's header chunk and body. load writes
 * the images back to back into packedData, adding the signature, palette and IEND chunk to each.
 * Errors in either stage are swallowed.
 */
package unnamed;

import java.io.DataInputStream;

public final class PackedImageLoader {
   private DataInputStream reader = null;
   private byte[] pltData = null;
   byte[] packedData = null;
   int[] offsets = null;
   int pltLength = 0;
   private int dataLength = 0;
   public int count = 0;
   /**
    * Bytes each image gains besides the palette: the 8-byte signature plus the 12-byte IEND chunk.
    */
   byte headerLength = 20;
   private byte[] PNG_SIGNATURE = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
   private byte[] IEND_CHUNK = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

   public final void load(String name) {
      try {
         this.reader = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append(name).append(".plt").toString()));
         this.pltLength = this.reader.available();
         this.pltData = new byte[this.pltLength];
         this.reader.readFully(this.pltData, 0, this.pltLength);
         this.reader.close();
         this.reader = null;
      } catch (Exception e) {
         ;
      }

      try {
         this.reader = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append(name).append("_data").toString()));
         int remaining = this.reader.available() - 4;
         this.count = this.reader.readInt();
         this.offsets = new int[this.count];
         this.dataLength = remaining - (this.count << 2);

         for(int i = 0; i < this.count; ++i) {
            this.offsets[i] = this.reader.readInt();
         }

         this.packedData = new byte[this.dataLength + (this.headerLength + this.pltLength) * this.count];

         // Each image is rebuilt as a PNG: signature, header chunk, shared palette, image data and IEND chunk.
         for(int image = 0; image < this.count; ++image) {
            // Offsets count from the file start, so the (count + 1) * 4 bytes of count and table
            // are removed and the bytes added to every earlier image are added: with count 2 and a
            // 100-byte palette, offsets {12, 300} give 0 and 408.
            int pos = this.offsets[image] - (this.count + 1 << 2) + (this.headerLength + this.pltLength) * image;

            for(int i = 0; i < this.PNG_SIGNATURE.length; ++pos) {
               this.packedData[pos] = this.PNG_SIGNATURE[i];
               ++i;
            }

            int chunkLength = this.reader.readInt();
            this.packedData[pos] = (byte)(chunkLength >> 24);
            this.packedData[pos + 1] = (byte)(chunkLength >> 16);
            this.packedData[pos + 2] = (byte)(chunkLength >> 8);
            this.packedData[pos + 3] = (byte)chunkLength;
            // chunkLength + 8 covers the chunk type, its data and its CRC after the length written
            // above.
            this.reader.readFully(this.packedData, pos + 4, chunkLength + 8);
            pos += chunkLength + 12;

            for(int i = 0; i < this.pltData.length; ++pos) {
               this.packedData[pos] = this.pltData[i];
               ++i;
            }

            int bodyLength;
            if(image == this.count - 1) {
               // The 25 subtracted equals the header record read above (4 + chunkLength + 8 bytes)
               // when chunkLength is 13; the last image runs to the end of the data.
               bodyLength = this.dataLength - (this.offsets[image] - (this.count + 1 << 2)) - 25;
               this.reader.readFully(this.packedData, pos, bodyLength);
            } else {
               bodyLength = this.offsets[image + 1] - this.offsets[image] - 25;
               this.reader.readFully(this.packedData, pos, bodyLength);
            }

            pos += bodyLength;

            for(int i = 0; i < this.IEND_CHUNK.length; ++pos) {
               this.packedData[pos] = this.IEND_CHUNK[i];
               ++i;
            }
         }

         this.reader.close();
         this.reader = null;
      } catch (Exception e) {
         ;
      }
   }
}
