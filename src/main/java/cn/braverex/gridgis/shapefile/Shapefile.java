/*
 * Reads a shapefile set (a .shp geometry file, a .shx index and a .dbf attribute table) one record
 * at a time into features. open reads the index header for the record count, shape type and full
 * extent, checks whether the indexed records are contiguous, parses the dbf field descriptors, and
 * positions the shp and dbf streams at their first records. Each nextFeature call then consumes
 * one geometry record and one attribute row in step. Features are stored in an array, so that once
 * dropZAndM marks the cache complete, a later open replays them from memory. open must be called
 * before nextFeature.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.util.Converter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

final class Shapefile
{
    private InputStream shxStream;
    private InputStream shpStream;
    private InputStream dbfStream;

    public interface IProgressListener {
        void notify(int currentNumber, int total);
    }

    public class Result {
        public int errCode;
        public String txt;
        public int shapeType;
        public IEnvelope fullExtent;
        public Result(int shapeType, IEnvelope fullExtent) {
            this.shapeType = shapeType;
            this.fullExtent = fullExtent;
        }
    }
    
    /**
     * Derived from the shx file length in readIndexHeader; callers use it to bound their
     * nextFeature loop, because a null return does not mean the end.
     */
    public int recordCount;
    /**
     * File-level shape type from the shx header; readGeometry decodes every record by this value,
     * not by each record's own type field.
     */
    public int shapeType;
    private IEnvelope fullExtent;

    private String shpPath;
    private String shxPath;
    private String dbfPath;
    public String[] fieldNames;
    public int[] fieldLengths;
    public int[] fieldDecimals;
    public char[] fieldTypes;
    /**
     * Bytes per dbf row, including the leading deletion-flag byte of the dBase layout.
     */
    private short recordLength;
    private short headerLength;
    private static String charset = "GBK";
    /**
     * Reused buffer for the record-length field; only its first four bytes are filled.
     */
    private byte[] recordHeader = new byte[8];
    /**
     * Starts at 0 in open and is incremented before each use, so feature slots are 1-based.
     */
    private int currentIndex;
    private boolean indexValid; // shx是否能正常读取
    /**
     * Sized recordCount + 1 so that slots 1..recordCount hold features in read order; slot 0 stays
     * empty.
     */
    private IFeature[] features;
    /**
     * caching is set by open; cached becomes true only when dropZAndM runs after an open, and from
     * then on open and nextFeature serve features from the array.
     */
    private boolean caching = false;
    private boolean cached = false;
    private IFeature currentFeature = new Feature(null, "", 0, 0, 0);
    private byte[] dbfHeader;
    

    
    public Shapefile(String path) {
        shpPath = path;
        // Swaps only the last character and the last three characters, so "roads.shp" gives
        // "roads.shx" and "roads.dbf"; the path is assumed to end in a three-letter extension.
        shxPath = path.substring(0, path.length() - 1) + "x";
        dbfPath = path.substring(0, path.length() - 3) + "dbf";
        fullExtent = new Envelope();
    }
    
    public Shapefile() {

    }

    /**
     * Closes any current dbf stream and opens a new one at byte 0; this is how the code rewinds,
     * since the stream is never repositioned backwards. On failure dbfStream stays null.
     */
    private void reopenDbf()
    {
        try
        {
            if (dbfStream != null) {
                dbfStream.close();
                dbfStream = null;
            }
            dbfStream = new FileInputStream(dbfPath);
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Rewinds the index by reopening it at byte 0 and returns the file size from File.length,
     * which is 0 for a missing file; errors also yield 0.
     */
    private long openShx()
    {
        try
        {
            File file = new File(shxPath);
            long fileSize = file.length();
            if (shxStream != null) {
                shxStream.close();
                shxStream = null;
            }
            shxStream = new FileInputStream(shxPath);
            return fileSize;
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
            return 0;
        }
    }

    private void openShp()
    {
        try
        {
            if (shpStream != null) {
                shpStream.close();
                shpStream = null;
            }
            shpStream = new FileInputStream(shpPath);
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Reads the record at the current stream position, or first seeks to it through the index when
     * the records are not contiguous. The whole content block is read before decoding, so any Z or
     * M data left unparsed never shifts the next record.
     */
    private IGeometry readGeometry()
    {
        try
        {
            if (!indexValid) {
                int offset = getRecordOffset(currentIndex);
                openShp();
                shpStream.skip(offset);
            }
            // Skips the 4-byte record number. The next field is the content length in 16-bit
            // words, read big-endian; for example, 10 words become 20 bytes.
            shpStream.skip(4);
            shpStream.read(recordHeader, 0, 4);
            int offset = 0, length = readInt(recordHeader, true) << 1, head;
            if (length < 0 || length > shpStream.available()) return null;
            byte[] record = new byte[length];
            shpStream.read(record);
            // A 4-byte content holds only the shape-type integer, which is a null shape. head
            // starts at 4 to step past that integer.
            if (length == 4) return null;
            head = 4;
            IGeometry geometry = null;
            switch (shapeType) {
                case 1:    //点
                case 11:
                case 21:
                    Point point = new Point();
                    point.setX(Converter.bytesToDoubleLittleEndian(record, offset + head));
                    head += 8;
                    point.setY(Converter.bytesToDoubleLittleEndian(record, offset + head));
                    head += 8;
                    geometry = point;
                    break;

                case 8:    //多点
                case 18:
                case 28:
                    IEnvelope extent = new Envelope();
                    extent.setXMin(Converter.bytesToDoubleLittleEndian(record, offset + head));
                    head += 8;
                    extent.setYMin(Converter.bytesToDoubleLittleEndian(record, offset + head));
                    head += 8;
                    extent.setXMax(Converter.bytesToDoubleLittleEndian(record, offset + head));
                    head += 8;
                    extent.setYMax(Converter.bytesToDoubleLittleEndian(record, offset + head));
                    head += 8;
                    int numPoints = Converter.bytesToIntLittleEndian(record, offset + head);
                    head += 4;
                    // Points begin at byte 40 of the content, 16 bytes each, so a 72-byte record
                    // can hold at most (72 - 40) / 16 = 2 points.
                    if (numPoints > (length - 40) / 16) return null;
                    if (numPoints > 1) {
                        MultiPoint multiPoint = new MultiPoint(numPoints, extent);
                        for (int j = 0; j < numPoints; j++) {
                            point = new Point();
                            point.setX(Converter.bytesToDoubleLittleEndian(record, offset + head));
                            head += 8;
                            point.setY(Converter.bytesToDoubleLittleEndian(record, offset + head));
                            head += 8;
                            multiPoint.setGeometry(j, point);
                        }
                        geometry = multiPoint;
                    } else {
                        point = new Point();
                        point.setX(Converter.bytesToDoubleLittleEndian(record, offset + 40));
                        point.setY(Converter.bytesToDoubleLittleEndian(record, offset + 48));
                        geometry = point;
                    }
                    break;

                case 3: //线
                case 13:
                case 23:
                    extent = new Envelope();
                    extent.setXMin(Converter.bytesToDoubleLittleEndian(record, offset + head));
                    head += 8;
                    extent.setYMin(Converter.bytesToDoubleLittleEndian(record, offset + head));
                    head += 8;
                    extent.setXMax(Converter.bytesToDoubleLittleEndian(record, offset + head));
                    head += 8;
                    extent.setYMax(Converter.bytesToDoubleLittleEndian(record, offset + head));
                    head += 8;
                    int numParts = Converter.bytesToIntLittleEndian(record, offset + head);
                    head += 4;
                    // A polyline with no parts yields a null geometry through break, not through
                    // an early return.
                    if (numParts == 0) {
                        geometry = null;
                        break;
                    }
                    // Parts start at byte 44 with 4 bytes each, and points follow them at 16 bytes
                    // each; these bounds keep every index read inside the record.
                    if (numParts < 0 || numParts > (length - 44) / 4) return null;
                    numPoints = Converter.bytesToIntLittleEndian(record, offset + head);
                    head += 4;
                    if (numPoints < 0 || numPoints > (length - 44 - 4 * numParts) / 16) return null;
                    int[] startPoints = new int[numParts + 1];
                    int i, j;
                    for (i = 0; i < numParts; i++) {
                        startPoints[i] = Converter.bytesToIntLittleEndian(record, offset + head);
                        head += 4;
                    }
                    // The sentinel lets part i span startPoints[i] to startPoints[i+1]. For
                    // example, parts {0, 3} with 5 points give lines of 3 and 2 points. The check
                    // below rejects negative or decreasing starts.
                    startPoints[numParts] = numPoints;
                    for (i = 0; i < numParts; i++) {
                        if (startPoints[i] < 0 || startPoints[i] > startPoints[i + 1]) return null;
                    }
                    MultiLineString multiline = new MultiLineString(numParts, extent);
                    for (i = 0; i < numParts; i++) {
                        LineString line = new LineString(startPoints[i + 1] - startPoints[i], extent);
                        int index = 0;
                        for (j = startPoints[i]; j < startPoints[i + 1]; j++) {
                            point = new Point();
                            point.setX(Converter.bytesToDoubleLittleEndian(record, offset + head));
                            head += 8;
                            point.setY(Converter.bytesToDoubleLittleEndian(record, offset + head));
                            head += 8;
                            line.setPoint(index++, point);
                        }
                        multiline.setGeometry(i, line);
                    }
                    // A single-part polyline is unwrapped to its LineString.
                    if (multiline.getNumGeometries() == 1) {
                        geometry = multiline.getGeometry(0);
                    } else {
                        geometry = multiline;
                    }
                    break;

                case 5:
                case 15:
                case 25:
                case 31:
                    extent = new Envelope();
                    extent.setXMin(Converter.bytesToDoubleLittleEndian(record, offset + head));
                    head += 8;
                    extent.setYMin(Converter.bytesToDoubleLittleEndian(record, offset + head));
                    head += 8;
                    extent.setXMax(Converter.bytesToDoubleLittleEndian(record, offset + head));
                    head += 8;
                    extent.setYMax(Converter.bytesToDoubleLittleEndian(record, offset + head));
                    head += 8;
                    numParts = Converter.bytesToIntLittleEndian(record, offset + head);
                    head += 4;
                    if (numParts == 0) {
                        return null;
                    }
                    if (numParts < 0 || numParts > (length - 44) / 4) return null;
                    numPoints = Converter.bytesToIntLittleEndian(record, offset + head);
                    head += 4;
                    if (numPoints < 0 || numPoints > (length - 44 - 4 * numParts) / 16) return null;
                    startPoints = new int[numParts + 1];
                    for (i = 0; i < numParts; i++) {
                        startPoints[i] = Converter.bytesToIntLittleEndian(record, offset + head);
                        head += 4;
                    }
                    startPoints[numParts] = numPoints;
                    for (i = 0; i < numParts; i++) {
                        if (startPoints[i] < 0 || startPoints[i] > startPoints[i + 1]) return null;
                    }
                    // Type 31 stores one part-type integer per part between the part starts and
                    // the points, so these are stepped over.
                    if (shapeType == 31)
                        head += 4 * numParts; // 读过partype
                    LinearRing[] rings = new LinearRing[numParts];
                    for (i = 0; i < numParts; i++) {
                        LinearRing ring = new LinearRing(startPoints[i + 1] - startPoints[i], extent);
                        int index = 0;
                        for (j = startPoints[i]; j < startPoints[i + 1]; j++) {
                            point = new Point();
                            point.setX(Converter.bytesToDoubleLittleEndian(record, offset + head));
                            head += 8;
                            point.setY(Converter.bytesToDoubleLittleEndian(record, offset + head));
                            head += 8;
                            ring.setPoint(index++, point);
                        }
                        rings[i] = ring;
                    }
                    // The first ring is always taken as an outer ring. Each later ring that is not
                    // counter-clockwise starts a new polygon, and each counter-clockwise ring
                    // counts as a hole of the most recent polygon.
                    boolean[] holes = new boolean[numParts];
                    int numPolygons = 1;
                    int[] numHoles = new int[numParts];
                    if (numParts > 1) {
                        for (i = 1; i < numParts; i++) {
                            holes[i] = rings[i].isCCW();
                            if (!holes[i])
                                numPolygons++;
                            else if (numPolygons > 0)
                                numHoles[numPolygons - 1]++;
                        }
                    }
                    // With one polygon, every later ring is counter-clockwise, so each one becomes
                    // an interior ring in order.
                    if (numPolygons == 1) {
                        Polygon polygon;
                        if (numParts > 1) {
                            polygon = new Polygon(rings[0], numParts - 1);
                            for (i = 1; i < numParts; i++)
                                polygon.setInteriorRing(i - 1, rings[i]);
                        } else {
                            polygon = new Polygon(rings[0]);
                        }
                        geometry = polygon;
                    } else {
                        // Example: rings [clockwise, counter-clockwise, clockwise] give holes
                        // [false, true, false], numPolygons 2 and numHoles [1, 0]. The result is a
                        // polygon of ring 0 with ring 1 as its hole, followed by a polygon of ring
                        // 2 alone. Each polygon is stored when the next outer ring appears, and
                        // the last one is stored after the loop.
                        MultiPolygon multiPolygon = new MultiPolygon(numPolygons, extent);
                        int index = 0, k = 0;
                        Polygon polygon = new Polygon(rings[0], numHoles[0]);
                        for (i = 1; i < numParts; i++) {
                            if (!holes[i]) {
                                multiPolygon.setGeometry(index++, polygon);
                                polygon = new Polygon(rings[i], numHoles[index]);
                                k = 0;
                            } else {
                                polygon.setInteriorRing(k++, rings[i]);
                            }
                        }
                        multiPolygon.setGeometry(index, polygon);
                        geometry = multiPolygon;
                    }

                    break;
            }
            return geometry;
        }
        catch (Exception e)
        {
            // Any decoding error is reported with the record index and turns into a null geometry
            // for that record.
            System.out.println(currentIndex);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Walks the shx entries (an offset and a length, both in 16-bit words) and checks that each
     * record begins right after the previous one. Example: offset 50 with length 10 means the next
     * offset must be 50 + 10 + 4 = 64, where the 4 words are the 8-byte record header. Only a
     * mismatch returns false; empty files and read errors return true.
     */
    private boolean verifyIndex()
    {
        try
        {
            openShx();
            if (recordCount == 0) return true; // 没有要素也返回true，代表可以用
            shxStream.skip(100);
            byte[] buffer = new byte[4];
            shxStream.read(buffer, 0, 4);
            int offset = readInt(buffer, true);
            shxStream.read(buffer, 0, 4);
            int length = readInt(buffer, true);
            for (int i = 1; i < recordCount; i++)
            {
                int nextOffset = offset + length + 4;
                shxStream.read(buffer, 0, 4);
                offset = readInt(buffer, true);
                if (nextOffset != offset) return false;
                shxStream.read(buffer, 0, 4);
                length = readInt(buffer, true);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return true;
        }
        return true;
    }

    /**
     * Each index entry is 8 bytes after the 100-byte header, so index 3 skips 124 bytes. The
     * offset is stored in words, so 80 becomes byte 160.
     */
    private int getRecordOffset(int index)
    {
        try
        {
            openShx();
            shxStream.skip(100 + (index << 3));
            byte[] buffer = new byte[4];
            shxStream.read(buffer, 0, 4);
            return readInt(buffer, true) << 1;
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
            return 0;
        }
    }

    public final void open()
    {
        currentIndex = 0;
        caching = true;
        // A completed cache needs no file access; the reset currentIndex lets nextFeature replay
        // from slot 1.
        if (cached)
            return;
        readIndexHeader();
        features = new IFeature[recordCount + 1];
        // Must follow readIndexHeader, because verifyIndex uses recordCount.
        indexValid = verifyIndex();
        readDbfHeader();
        if (indexValid)
            openShp();
        reopenDbf();
        try {
            // The dBase header length includes its terminator byte. Skipping one byte more passes
            // the first row's deletion flag, so each later read of recordLength bytes holds one
            // row's fields followed by the next row's flag, and field offsets start at 0.
            dbfStream.skip(headerLength + 1);
            // When the index is not contiguous, readGeometry positions the shp stream itself, so
            // the 100-byte header skip applies only to sequential reading.
            if (!indexValid)
                return;
            shpStream.skip(100);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public IFeature nextFeature()
    {
        IFeature feature;
        if (cached) {
            feature = features[++currentIndex];
        } else {
            // A null geometry still consumes its attribute row and index slot, so the dbf stream
            // stays aligned with the shp records; the caller receives null for that record.
            IGeometry geometry = readGeometry();
            if (geometry == null) {
                readAttributes();
                currentIndex++;
                return null;
            }
            String[] values = readAttributes();
            currentFeature = new Feature(null, "", 0, 0, 0);
            currentFeature.setShape(geometry);
            currentFeature.setValues(values);
            features[++currentIndex] = currentFeature;
            feature = currentFeature;
        }
        return feature;
    }

    /**
     * Marks the cache complete when called after an open, and maps every Z and M variant to its
     * two-dimensional base type. This does not change the geometries, which readGeometry already
     * builds from X and Y only.
     */
    public void dropZAndM()
    {
        if (caching) cached = true;
        switch (shapeType)
        {
            case 8:
            case 18:
            case 28:
                shapeType = 8;
                break;
            case 11:
            case 21:
                shapeType = 1;
                break;
            case 13:
            case 23:
                shapeType = 3;
                break;
            case 15:
            case 25:
            case 31:
                shapeType = 5;
                break;
        }
    }

    /**
     * Splits one row into fields in descriptor order, using the stored widths. Each field is
     * decoded as GBK text, stripped of NUL characters and trimmed, so every value is a string
     * whatever its declared type. Any read error returns null.
     */
    private String[] readAttributes()
    {
        try
        {
            byte[] record = new byte[recordLength];
            dbfStream.read(record);
            String[] values = new String[fieldNames.length];
            int offset = 0;
            for (int i = 0; i < fieldNames.length; ++i)
            {
                values[i] = new String(record, offset, fieldLengths[i], charset).replace("\0", "").trim();
                offset += fieldLengths[i];
            }
            return values;
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
            return null;
        }
    }

    /**
     * This is the only reader that propagates failure: a wrong file code or an I/O error becomes
     * an IllegalStateException, which stops open.
     */
    private void readIndexHeader()
    {
        try
        {
            openShx();
            byte[] buffer = new byte[8];
            shxStream.read(buffer, 0, 4);
            int value = readInt(buffer, true);
            // 9994 is the shapefile file code, stored big-endian in the first four bytes.
            if (value != 9994)
                throw new Exception("此shx文件无效");
            // 打开shp
            openShp();
            shpStream.skip(24);
            shpStream.read(buffer, 0, 4);
            // The position moves from byte 4 to byte 24, where the file length in words is stored.
            // Example: 74 words is 148 bytes, and (148 - 100) / 8 gives 6 records of 8 bytes each
            // after the header.
            shxStream.skip(20);
            shxStream.read(buffer, 0, 4);
            recordCount = (readInt(buffer, true) * 2 - 100) / 8;
            // Skips the version field; the shape type at byte 32 and the four extent doubles that
            // follow are little-endian.
            shxStream.skip(4);
            shxStream.read(buffer, 0, 4);
            shapeType = readInt(buffer, false);
            shxStream.read(buffer, 0, 8);
            fullExtent.setXMin(readDouble(buffer, false));
            shxStream.read(buffer, 0, 8);
            fullExtent.setYMin(readDouble(buffer, false));
            shxStream.read(buffer, 0, 8);
            fullExtent.setXMax(readDouble(buffer, false));
            shxStream.read(buffer, 0, 8);
            fullExtent.setYMax(readDouble(buffer, false));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Errors here are only printed, which leaves the field arrays unset or partly filled.
     */
    private void readDbfHeader()
    {
        try
        {
            reopenDbf();
            byte[] buffer = new byte[11];
            dbfStream.read(buffer, 0, 1);
            // Any version byte other than 0x03 is reported, but parsing continues.
            if (buffer[0] != 0x03)
                System.out.println("特殊的dbf类型");
            dbfStream.skip(3);
            // Skips the row count, then reads the little-endian header length at byte 8.
            dbfStream.read(buffer, 0, 4);
            dbfStream.read(buffer, 0, 2);
            headerLength = readShort(buffer, false);
            dbfHeader = null;
            // Keeps the raw headerLength - 9 bytes that start at byte 10; the stream is then
            // reopened to read the descriptors from known positions.
            dbfHeader = new byte[headerLength - 9];
            dbfStream.read(dbfHeader);
            reopenDbf();
            dbfStream.skip(10);
            dbfStream.read(buffer, 0, 2);
            recordLength = readShort(buffer, false);
            // The header is 32 fixed bytes plus 32 bytes per field plus one terminator byte, so a
            // header length of 129 gives (129 - 31) / 32 = 3 fields.
            int fieldCount = (headerLength - 31) / 32;
            dbfStream.skip(20);
            fieldNames = new String[fieldCount];
            fieldLengths = new int[fieldCount];
            fieldDecimals = new int[fieldCount];
            fieldTypes = new char[fieldCount];
            // Each descriptor uses 11 + 1 + 4 + 1 + 1 + 14 = 32 bytes, so the stream stays on
            // descriptor boundaries.
            for (int i = 0; i < fieldCount; ++i)
            {
                dbfStream.read(buffer, 0, 11);
                fieldNames[i] = new String(buffer, charset).replace("\0", "").trim();
                dbfStream.read(buffer, 0, 1);
                fieldTypes[i] = (char)buffer[0];
                dbfStream.skip(4);
                dbfStream.read(buffer, 0, 1);
                // The width is an unsigned byte; a Java value of -2 becomes 254.
                int columnLength = buffer[0];
                if (columnLength < 0)
                {
                    columnLength += 0x100;
                }
                fieldLengths[i] = columnLength;
                dbfStream.read(buffer, 0, 1);
                fieldDecimals[i] = buffer[0];
                dbfStream.skip(14);
            }
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
        }
    }
    
    // Always reads little-endian; the flag is ignored
    private static short readShort(byte[] b, boolean lsb)
    {
        int section = 0;
        short value = 0;
        for (int i = 1; i >= 0; --i)
        {
            // Byte 1 becomes the high byte and byte 0 the low byte, so {0x41, 0x00} gives 65.
            value = (short)((value << 8) | (short)(b[section + i] & 0xff));
        }
        return value;
    }

    private static int readInt(byte[] b, boolean lsb)
    {
        int section = 0;
        int value = 0;
        // When the flag is true, the bytes are read big-endian, so {0x00, 0x00, 0x27, 0x0A} gives
        // 9994. When it is false, byte 3 is the most significant, which is little-endian.
        if (lsb)
        {
            section = 0;
            for (int i = 0; i < 4; ++i)
            {
                value = (value << 8) | (b[section + i] & 0xff);
            }
        }
        else
        {
            section = 3;
            for (int i = section; i >= 0; --i)
            {
                value = (value << 8) | (b[i] & 0xff);
            }
        }
        return value;
    }
    
    // Always reads little-endian; the flag is ignored
    private static double readDouble(byte[] b, boolean lsb)
    {
        int section = 0;
        long value = 0;
        for (int i = 0; i < 64; i += 8)
        {
            // Byte k fills bits 8k to 8k+7 of the long, and the assembled bit pattern is then
            // reinterpreted as an IEEE 754 double.
            value |= ((long)(b[section++] & 0xff)) << i;
        }
        return Double.longBitsToDouble(value);
    }

}
