/*
 * A printer that draws a report onto a GraphicsPrintContext and describes its paper as a Media of
 * name, AWT media type and size.
 */
package raltavio.report.print;

import raltavio.report.ReportData;

import java.awt.Dimension;
import java.awt.PageAttributes;

public interface GraphicsReportPrinter extends ReportPrinter {

    class Media {

        private final String name;
        private final PageAttributes.MediaType type;
        private final Dimension size;

        public Media(String name, PageAttributes.MediaType type, Dimension size) {
            this.name = name;
            this.type = type;
            // Dimension is mutable, so the constructor and getSize each copy it and callers cannot
            // change the stored size.
            this.size = new Dimension(size);
        }

        public String getName() {
            return name;
        }

        public PageAttributes.MediaType getType() {
            return type;
        }

        public Dimension getSize() {
            return new Dimension(size);
        }

    }

    Media getMedia();

    void print(GraphicsPrintContext ctx, PageConfig pageCfg, ReportData report);
}
