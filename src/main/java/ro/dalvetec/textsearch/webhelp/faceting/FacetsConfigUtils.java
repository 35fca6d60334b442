package ro.dalvetec.textsearch.webhelp.faceting;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.taxonomy.FacetLabel;
import org.apache.lucene.facet.taxonomy.TaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.json.JSONArray;

import ro.dalvetec.textsearch.FacetsConfigurationFileNotFoundException;
import ro.dalvetec.textsearch.TaxonomyIndexNotFoundException;

/**
 * Reads and filters the facets configuration: facets.json, a JSON array of dimension names in the
 * parent of the taxonomy directory.
 */
public final class FacetsConfigUtils {

  /**
   * The file lives beside the taxonomy directory, not inside it.
   */
  private static final String FACETS_FILE_NAME = "facets.json";

  /**
   * Every dimension is hierarchical and multi-valued, also those that the file does not name.
   */
  private static final FacetsConfig.DimConfig DIM_CONFIG = new FacetsConfig.DimConfig();
  static {
    // Shared by every config from getFacetsConfig; a change to these fields reaches all of them.
    DIM_CONFIG.hierarchical = true;
    DIM_CONFIG.multiValued = true;
  }

  private FacetsConfigUtils() {
  }

  /**
   * @param taxonomyDir The taxonomy directory, may be null.
   * @return The configuration, with the dimensions of the facets file registered.
   */
  public static FacetsConfig getFacetsConfig(File taxonomyDir) {
    // The override makes dimensions the file does not name hierarchical and multi-valued too.
    FacetsConfig config = new FacetsConfig() {
      @Override
      protected DimConfig getDefaultDimConfig() {
        return DIM_CONFIG;
      }
    };
    File facetsFile = getFacetsFile(taxonomyDir);
    // A null directory or a missing file gives the default config without error; malformed JSON
    // throws from readDimensions.
    if (facetsFile != null && facetsFile.isFile()) {
      for (String dim : readDimensions(facetsFile)) {
        // Registers each named dimension explicitly, with the same settings as the default.
        config.setHierarchical(dim, true);
        config.setMultiValued(dim, true);
      }
    }
    return config;
  }

  /**
   * Rewrites the facets file, keeping only the dimensions that the taxonomy index holds.
   *
   * @param taxonomyDir The taxonomy directory.
   * @throws TaxonomyIndexNotFoundException When the taxonomy index cannot be opened.
   * @throws FacetsConfigurationFileNotFoundException When there is no facets file.
   */
  public static void filterFacets(File taxonomyDir) throws TaxonomyIndexNotFoundException, FacetsConfigurationFileNotFoundException {
    // Rejected before anything on disk is touched.
    if (taxonomyDir == null) {
      throw new TaxonomyIndexNotFoundException("No taxonomy directory", null);
    }
    List<String> keptDimensions = new ArrayList<>();
    File facetsFile = getFacetsFile(taxonomyDir);
    // The taxonomy is opened before the file is checked, so a missing index is reported first.
    try (Directory directory = FSDirectory.open(taxonomyDir.toPath());
        TaxonomyReader taxonomyReader = new DirectoryTaxonomyReader(directory)) {
      if (!facetsFile.isFile()) {
        throw new FacetsConfigurationFileNotFoundException(facetsFile.getPath());
      }
      for (String dim : readDimensions(facetsFile)) {
        // A dimension stays only when its top-level label has an ordinal, that is, when it was
        // indexed.
        if (taxonomyReader.getOrdinal(new FacetLabel(dim)) != TaxonomyReader.INVALID_ORDINAL) {
          keptDimensions.add(dim);
        }
      }
    } catch (IOException e) {
      // A failure to open or read the taxonomy is reported as a missing index.
      throw new TaxonomyIndexNotFoundException(String.valueOf(taxonomyDir), e);
    }
    try {
      // Written after the reader is closed, as compact JSON; an empty array when no dimension was
      // kept.
      Files.writeString(facetsFile.toPath(), new JSONArray(keptDimensions).toString(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static File getFacetsFile(File taxonomyDir) {
    // getAbsoluteFile gives a relative directory a parent to resolve against.
    return taxonomyDir == null ? null : new File(taxonomyDir.getAbsoluteFile().getParentFile(), FACETS_FILE_NAME);
  }

  private static List<String> readDimensions(File facetsFile) {
    List<String> dimensions = new ArrayList<>();
    try {
      JSONArray array = new JSONArray(Files.readString(facetsFile.toPath(), StandardCharsets.UTF_8));
      for (int i = 0; i < array.length(); i++) {
        // A non-string entry makes getString throw.
        dimensions.add(array.getString(i));
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return dimensions;
  }
}
